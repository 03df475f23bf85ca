package org.apache.poi.ss.formula.eval;

import org.apache.poi.ss.formula.functions.Function;

/**
 * Replaces built-in functions of the formula evaluator. It sits in POI's package because the table
 * of built-in functions (FunctionEval.functions) is only reachable from there.
 * <p>
 * POI's HYPERLINK gives only the text shown for the link. The replacement given by getFunction
 * keeps both parts as "name|address", so that the table can show the name and link the address.
 */
public final class BuiltinFunctionsOverloader {

	private static final Function HYPERLINK_WITH_ADDRESS = new Function() {
		@Override
		public ValueEval evaluate(ValueEval[] args, int srcRowIndex, int srcColumnIndex) {
			// Anything but one or two arguments gives #VALUE!.
			if (args.length < 1 || args.length > 2) {
				return ErrorEval.VALUE_INVALID;
			}
			try {
				// A reference or area is reduced to one value for the cell being evaluated. An
				// error there is thrown and returned below as that error value.
				String address = OperandResolver.coerceValueToString(OperandResolver.getSingleValue(args[0], srcRowIndex, srcColumnIndex));
				String name = (args.length == 2)
						? OperandResolver.coerceValueToString(OperandResolver.getSingleValue(args[1], srcRowIndex, srcColumnIndex))
						: address;
				return new StringEval(name + "|" + address);
			} catch (EvaluationException e) {
				return e.getErrorEval();
			}
		}
	};

	private BuiltinFunctionsOverloader() {
	}

	/**
	 * Puts the function in place of the built-in function of that index (359 is HYPERLINK), for
	 * every evaluator of this class loader.
	 */
	public static void replaceBuiltinFunction(int index, Function function) {
		// The table is static and shared, and the index is not checked: one outside the table
		// throws ArrayIndexOutOfBoundsException.
		FunctionEval.functions[index] = function;
	}

	/**
	 * HYPERLINK(address[, name]) giving "name|address".
	 */
	public static Function getFunction() {
		return HYPERLINK_WITH_ADDRESS;
	}
}
