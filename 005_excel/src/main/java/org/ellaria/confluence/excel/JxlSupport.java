/*
 * Renders Excel workbooks read with the JXL library as HTML tables or Confluence wiki tables for a
 * macro. process opens the workbook through createJxlWorkbook, which builds locale and encoding
 * settings from inherited fields, and then calls getJxlOutput. getJxlOutput walks the chosen
 * sheets and calls generateOutput once per sheet. generateOutput trims trailing blank rows and
 * columns, marks hidden columns, emits one cell per column with span, hyperlink and format
 * handling, then either wraps the table in a table-plus macro or rewrites its table tag and
 * appends sorter script. Fields such as sheetString, html, showHidden and showHiddenColumns are
 * inherited state that these methods read and, in places, overwrite.
 */
package org.ellaria.confluence.excel;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.core.util.LocaleUtils;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jxl.Cell;
import jxl.CellType;
import jxl.DateCell;
import jxl.Hyperlink;
import jxl.Range;
import jxl.Sheet;
import jxl.StringFormulaCell;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.biff.formula.FormulaException;
import jxl.format.CellFormat;
import jxl.format.Font;
import jxl.format.RGB;
import jxl.read.biff.BiffException;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.ellaria.confluence.excel.service.ManageProfileService;
import org.ellaria.confluence.excel.util.ExcelUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.tablesorter.TableUtil;

/**
 * The fields used here but not declared here (file, url, encoding, language, country, profile,
 * tableSorter and the output switches) are inherited from BaseSupport.
 */
public class JxlSupport extends BaseSupport
{

	JxlSupport(ExcelMacro macro, SettingsManager settingsManager, PageBuilderService pageBuilderService,
			BandanaManager bandanaManager, UserAccessor userAccessor, SubRenderer subRenderer,
			I18NBean i18nBean, String i18nKey, I18nResolver i18nResolver,
			ManageProfileService profileService)
	{
		super(macro, settingsManager, pageBuilderService, bandanaManager, userAccessor, subRenderer, i18nBean, i18nKey, i18nResolver,
				profileService);
	}

	/**
	 * Opens the workbook, then renders every selected sheet; any failure reaches the caller as
	 * MacroExecutionException.
	 */
	protected String process(MacroInfo info, String file, String url) throws MacroExecutionException
	{
		Workbook workbook = this.createJxlWorkbook(info);
		return getJxlOutput(info, workbook);
	}

	/**
	 * Returns null when a BiffException is passed to helpProblemDetermination and that method
	 * returns without throwing.
	 */
	protected Workbook createJxlWorkbook(MacroInfo info) throws MacroExecutionException
	{
		Workbook workbook = null;
		WorkbookSettings workbookSettings = new WorkbookSettings();
		// Warnings are suppressed unless the suppress macro parameter is false.
		workbookSettings.setSuppressWarnings(ScriptUtils.getBoolean("suppress", true, info));
		Locale locale;
		// Country is trimmed before this test but language is not. An empty language with a blank
		// country falls back to the global default locale.
		if (language.equals("") && country.trim().equals(""))
		{
			LocaleUtils localeUtility = new LocaleUtils();
			locale = localeUtility.getLocale(settingsManager.getGlobalSettings().getGlobalDefaultLocale());
		}
		else
		{
			// For example, language "de" and country "CH" give the locale de_CH.
			locale = new Locale(this.language, this.country);
		}
		workbookSettings.setLocale(locale);
		// JXL's display language and regional settings take the two-letter codes of the chosen
		// locale.
		workbookSettings.setExcelDisplayLanguage(locale.getLanguage());
		workbookSettings.setExcelRegionalSettings(locale.getCountry());
		// Only an explicitly given encoding is validated. The global default below is used as it
		// is, because validation runs before the fallback.
		if (encoding != null)
		{
			if (isCharsetSupported(encoding) == false)
				throw new MacroExecutionException(ScriptUtils.getText(i18nBean, i18nKey
						+ ".error.invalid-encoding-format", new Object[] { encoding }));
		}
		if (encoding == null)
			encoding = settingsManager.getGlobalSettings().getDefaultEncoding();
		workbookSettings.setEncoding(encoding);
		// Stops JXL from requesting garbage collection while it reads the workbook.
		workbookSettings.setGCDisabled(true);

		InputStream input = null;

		try
		{
			log.debug("file: {}, url: {}", file, url);
			// With no url and no '^' in the file name, the workbook is read straight from the file
			// that the macro resolves. Otherwise it is read from a stream: the profile's preloaded
			// fileInputStream when a profile is set, or else a stream the macro opens from info,
			// file and url.
			if (url == null && file.indexOf('^') < 0)
				workbook = Workbook.getWorkbook(macro.getScriptAsFile(this.file), workbookSettings);
			else
			{
				input = StringUtils.isNotBlank(profile) ? fileInputStream : macro.getInputStream(info, file, url);
				workbook = Workbook.getWorkbook(input, workbookSettings);
			}
		}
		catch (BiffException exception)
		{
			helpProblemDetermination(info, exception, url);
		}
		catch (MacroExecutionException exception)
		{
			// Rethrown as it is, so the generic handler below does not wrap an already localized
			// message.
			throw exception;
		}
		catch (Exception exception)
		{
			// Any other failure is logged with its stack trace and reported through the localized
			// unexpected-error text.
			log.error("", exception);
			throw new MacroExecutionException(ScriptUtils.getText(i18nBean, i18nKey + ".unexpected.program.error",
					new Object[] { exception.toString() }));
		}
		finally
		{
			// Runs on every path. input is set only on the stream path and stays null when the
			// workbook is read directly from a file.
			ScriptUtils.closeInputStream(input);
		}
		return workbook;
	}

	private boolean isCharsetSupported(String charsetName)
	{
		// Keys of availableCharsets are canonical names, so an alias that is not also a canonical
		// name fails this test.
		return Charset.availableCharsets().keySet().contains(charsetName);
	}

	/**
	 * Whether the link runs script when clicked: a javascript:, vbscript: or data: URL, spaces and
	 * control characters left out.
	 */
	static boolean isScriptUrl(String url)
	{
		if (url == null)
			return false;
		// Removes every character from 0x00 to 0x20 before testing. For example, " Java\tScript:x"
		// becomes "javascript:x" and is matched.
		String scheme = url.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ENGLISH);
		return scheme.startsWith("javascript:") || scheme.startsWith("vbscript:") || scheme.startsWith("data:");
	}

	public String getJxlOutput(MacroInfo info, Workbook workbook) throws MacroExecutionException
	{
		// With no sheet parameter, every sheet is selected. For a workbook with three sheets the
		// string becomes "1, 2, 3".
		if (sheetString == null)
		{
			sheetString = "1";
			int i;
			int numberOfSheets = workbook.getNumberOfSheets();
			for (i = 2; i <= numberOfSheets; i++)
			{
				sheetString += ", " + i;
			}
		}
		// The id is HTML-encoded. A purely numeric id is also kept as an Integer so that each
		// later rendered sheet gets the next number.
		String tableId = info.getMacroParams().getString("id", null);
		Integer intTableId = null;
		if (tableId != null)
		{
			tableId = HtmlUtil.htmlEncode(tableId);
			try
			{
				intTableId = Integer.parseInt(tableId);
			}
			catch (NumberFormatException exception)
			{} // leave intTableId null
		}
		// Each entry is either a 1-based sheet number or a sheet name. For example, "2, Summary"
		// looks up index 1 and then the sheet named Summary.
		String[] sheetList = sheetString.split(",");
		StringBuilder output = new StringBuilder();
		for (int sheetIndex = 0; sheetIndex < sheetList.length; sheetIndex++)
		{
			Sheet sheet;
			try
			{
				// A non-numeric entry falls through to lookup by name. A number outside the
				// workbook ends up as null and raises the not-found error below.
				sheet = workbook.getSheet(Integer.parseInt(sheetList[sheetIndex].trim()) - 1);
			}
			catch (NumberFormatException exception)
			{
				sheet = workbook.getSheet(sheetList[sheetIndex].trim());
			}
			catch (IndexOutOfBoundsException exception)
			{
				sheet = null;
			}
			if (sheet == null)
				throw new MacroExecutionException("Sheet: '" + sheetList[sheetIndex] + "' not found");
			// Hidden sheets are skipped unless showHidden is set. The continue also skips the
			// numeric id increment, so the next sheet reuses the same number.
			if (showHidden == false && sheet.getSettings().isHidden())
				continue;
			if (showSheetName)
				output.append(HtmlUtil.htmlEncode(sheet.getName()));
			// Generated only once, so every sheet in this call derives its id from the same "TBL"
			// value.
			if (tableId == null)
				tableId = "TBL" + Long.toString(ScriptUtils.getUniqueId());
			String sheetTableId = "";
			// A non-numeric id gets the list position appended for the second and later sheets, so
			// "sales" over three sheets gives "sales", "sales1" and "sales2". A numeric id "5"
			// instead yields 5, 6 and 7.
			if (tableId != null && intTableId == null && sheetList.length > 1 && sheetIndex > 0)
				sheetTableId = tableId + sheetIndex;
			else
				sheetTableId = tableId;
			log.debug("tableId:{} , sheetIndex : {}", tableId, sheetIndex);
			output.append(generateOutput(info, sheetTableId, workbook, sheet, showHidden, formatCell, sheetIndex));
			if (intTableId != null)
			{
				intTableId++;
				tableId = intTableId.toString();
			}
		}
		return output.toString();
	}

	/*
	 * This method generates the html, text, or wiki source for the sheet. If it
	 * is html or text, it is what is displayed. If it is wiki source, it gets
	 * processed by the wiki renderer producing a suitably displayable result.
	 */
	private String generateOutput(MacroInfo info, String tableId, Workbook workbook, Sheet sheet, boolean showHidden,
			boolean formatCell, int sheetIndex) throws MacroExecutionException
	{
		final String wikiLineBreak = "\n ";
		StringBuilder builder = new StringBuilder();
		int maxColumnCount = sheet.getColumns();
		showHiddenColumns = showHidden; // for each sheet, as it is set to false below
		// Order matters here. The last column is found first, getHiddenColumnCount then fills
		// isColumnHidden, and getLastRowIndex reads those flags.
		int lastColumnIndex = getLastColumnIndex(sheet, showHidden, showHiddenColumns, ignoreTrailingBlankColumns);
		boolean[] isColumnHidden = new boolean[lastColumnIndex + 1];
		// Counts the columns to pad to. For example, lastColumnIndex 4 with one hidden column
		// gives 5 - 1 = 4.
		maxColumnCount = lastColumnIndex + 1
				- getHiddenColumnCount(sheet, lastColumnIndex, isColumnHidden, showHidden, showHiddenColumns,
						columnString);
		int lastRowIndex = getLastRowIndex(sheet, lastColumnIndex, isColumnHidden, showHidden, showHiddenColumns,
				ignoreTrailingBlankRows);
		// From here on, only isColumnHidden decides which columns are skipped. When showHidden is
		// set, that array marks only the columns left out by a column list.
		showHiddenColumns = false;
		String modifier = "";
		boolean allowExport = ScriptUtils.getBoolean("allowExport", false, info);
		String startTable, startRow, endRow, startColumn, endColumn, endTable, blank;
		// Heading markup is set first. In wiki form a heading row reads " \n ||a ||b ||", and data
		// rows are switched to "|a |b |" below.
		if (html)
		{
			startTable = TableUtil.getStartTableHtml(allowExport, false);
			startRow = "<tr>";
			endRow = "</tr>\n";
			startColumn = "<th class=\"confluenceTh\" ";
			endColumn = "</th>";
			endTable = TableUtil.getEndTableHtml(allowExport, false, info.getContent(), tableId);
			blank = ">&nbsp;";
		}
		else
		{
			startTable = wikiLineBreak;
			endTable = " ";
			startRow = " " + wikiLineBreak;
			endRow = "||";
			startColumn = "||";
			endColumn = " ";
			blank = " ";
		}
		// Rows with an index below the heading count are heading rows. For example, a heading of 1
		// makes only row 0 a heading.
		int firstDataRowIndex = tableSorter.getHeading();
		builder.append(startTable);
		Hyperlink[] hyperlinks = sheet.getHyperlinks();

		// Limiting the row limit in the Excel Macro.
		String maxRowsLimit = (String) bandanaManager.getValue(new ConfluenceBandanaContext(),
				"org.ellaria.confluence.excel.maxRowsLimit");
		// The limit is an index, so a limit of "100" on a 500-row sheet renders rows 0 through
		// 100. A non-numeric setting makes Integer.valueOf throw NumberFormatException.
		if (StringUtils.isNotBlank(maxRowsLimit) && lastRowIndex > Integer.valueOf(maxRowsLimit))
		{
			lastRowIndex = Integer.valueOf(maxRowsLimit);
			String outputType = info.getMacroParams().getString("output", "html");
			String maxlimitInfoMsg = null;
			if ("html".equals(outputType))
			{
				maxlimitInfoMsg = ScriptUtils.getText(i18nBean, i18nKey + ".maximumrowlimit.information.html.message",
						String.valueOf(maxRowsLimit));
				// Notices after the first sheet start on a new line, so they do not run into the
				// previous table.
				if (sheetIndex > 0)
					maxlimitInfoMsg = "<br/>" + maxlimitInfoMsg;
			}
			else if ("wiki".equals(outputType))
				maxlimitInfoMsg = ScriptUtils.getText(i18nBean, i18nKey + ".maximumrowlimit.information.wiki.message",
						String.valueOf(maxRowsLimit));
			builder.append(maxlimitInfoMsg);
		}

		for (int rowIndex = 0; rowIndex <= lastRowIndex; rowIndex++)
		{
			// Once the heading rows are passed, the cell markup is switched to data cells for the
			// rest of the sheet.
			if (rowIndex >= firstDataRowIndex)
			{
				if (html)
				{
					startColumn = "<td class=\"confluenceTd\" ";
					endColumn = "</td>";
				}
				else
				{
					endRow = "|";
					startColumn = "|";
				}
			}
			// Hidden rows are dropped entirely unless showHidden is set.
			if (showHidden == true || sheet.getRowView(rowIndex).isHidden() == false)
			{
				// JXL may return fewer cells than the sheet is wide, and the loop after this one
				// pads the row to maxColumnCount.
				Cell[] row = sheet.getRow(rowIndex);
				builder.append(startRow);

				for (int columnIndex = 0; columnIndex < row.length; columnIndex++)
				{
					if (columnIndex > lastColumnIndex)
						break;
					if (showHiddenColumns == false && isColumnHidden[columnIndex] == true)
						continue;
					// A hidden cell still emits a blank cell, which keeps the following columns
					// aligned.
					if (showHidden == false && row[columnIndex].isHidden())
					{
						builder.append(startColumn).append(blank).append(endColumn);
						continue;
					}

					String hyperString = null;
					if (enableHyperlinks == true)
					{
						// Scans every hyperlink on the sheet for this cell. Only URL links count,
						// and a later match replaces an earlier one.
						for (int i = 0; i < hyperlinks.length; i++)
						{
							if (hyperlinks[i].getRow() == rowIndex && hyperlinks[i].getColumn() == columnIndex
									&& hyperlinks[i].isURL() == true)
							{
								hyperString = hyperlinks[i].getURL().toString();
								//
								// Strings in Excel spreadsheets are
								// sometimes null terminated. This causes
								// things to break later on.
								//
								int endIndex = 0;
								for (; endIndex < hyperString.length()
										&& hyperString.codePointAt(endIndex) != 0; endIndex++);
								hyperString = hyperString.substring(0, endIndex);
							}
						}
					}

					// For a string formula containing HYPERLINK, this returns the formula text
					// rather than its result.
					String value = getCellValueAsString(row[columnIndex]);

					// The formula is evaluated to "text|url". The text before the first '|'
					// becomes the cell value, and the part after it becomes the link, replacing
					// any sheet hyperlink. A script URL leaves the cell without a link.
					if (row[columnIndex].getType() == CellType.STRING_FORMULA && value != null
							&& value.contains("HYPERLINK("))
					{
						String evalValue = ExcelUtils.evaluateHyperlinkFunction(value);
						hyperString = StringUtils.substringAfter(evalValue, "|");
						if (isScriptUrl(hyperString))
							hyperString = null;
						value = StringUtils.substringBefore(evalValue, "|");
					}

					if (html)
					{
						value = ScriptUtils.handleHtmlValue(value, isAntiXssMode);

						if (hyperString != null)
							value = "<a href=\"" + HtmlUtil.htmlEncode(hyperString) + "\">" + value + "</a>";

						if (formatCell)
							modifier = htmlModifierForCellFormat(row[columnIndex].getCellFormat()) + ">";
						else
							modifier = ">";
					}
					else
					{
						if (escape == true)
							value = ScriptUtils.ensureWikiValue(value);

						if (hyperString != null)
						{
							// exclude the trailing '/' or
							// the cell could equal the
							// hyperlink
							if (value.indexOf(hyperString.substring(0, hyperString.length() - 1)) < 0)
								value = " [" + value + "|" + hyperString + "] ";
						}
					}

					// For a merged region, only its top-left cell is written, carrying the rowspan
					// and colspan. The other cells in the region are omitted so that the spans
					// cover them.
					String rowAndColSpan = getRowAndColSpanForTable(row[columnIndex], sheet);
					if (rowAndColSpan != null)
					{
						if (isTopLeftCellInMergedRegion(row[columnIndex], sheet))
							builder.append(startColumn).append(rowAndColSpan).append(modifier).append(value)
									.append(endColumn);
					}
					else
					{
						builder.append(startColumn).append(modifier).append(value).append(endColumn);
					}
				}
				// Fills blank cells from the end of the returned row up to maxColumnCount.
				for (int columnIndex = row.length; columnIndex < maxColumnCount; columnIndex++)
				{
					builder.append(startColumn).append(blank).append(endColumn);
				}
				builder.append(endRow);
			}
		}
		builder.append(endTable);

		//
		// This next section is complicated. At this point we have html,
		// text, or wiki. The goal is to generate either html or text, or
		// wiki that will be rendered to html or text. (Text can be used if
		// the page is saved as HTML and then reloaded with the wiki editor.)
		//
		if (html == false && wikiUnrendered == false)
		{
			if (showWiki)
				builder.append("\n{noformat}\n" + builder.toString() + "\n{noformat}");
			String outputString = builder.toString();
			builder = new StringBuilder();
			builder.append(subRenderer.render(outputString, info.getConversionContext().getPageContext(),
					Constants.RENDER_MODE_WIKI));

		}

		String columnAttributes = info.getMacroParams().getString("columnattributes", null);
		if (columnAttributes == null)
		{
			// Default column attributes come from each column's own format. They are built only
			// when formatcolumn is on and per-cell formatting is off, and are joined with ", ".
			boolean formatColumn = ScriptUtils.getBoolean("formatcolumn", true, info);
			StringBuilder columnAttributesBuilder = new StringBuilder();
			if (formatColumn == true && formatCell == false)
			{
				for (int columnIndex = 1; columnIndex <= lastColumnIndex; columnIndex++)
				{
					if (showHiddenColumns == true || isColumnHidden[columnIndex] == false)
					{
						columnAttributesBuilder.append(htmlModifierForCellFormat(sheet.getColumnView(columnIndex)
								.getFormat()));

						if (columnIndex != lastColumnIndex)
							columnAttributesBuilder.append(", ");
					}
				}
			}
			columnAttributes = columnAttributesBuilder.toString();
		}

		String rawColumnTypes = info.getMacroParams().getString("columntypes", null);
		// When no column types are given, they are computed from the sheet and also handed to the
		// table sorter.
		if (rawColumnTypes == null)
		{
			// Need to compute the sorter types.
			List<String> columnTypes = generateColumnTypes(sheet, lastColumnIndex, isColumnHidden, firstDataRowIndex);
			tableSorter.setColumnTypes(columnTypes);
			rawColumnTypes = ScriptUtils.toSeparatedString(columnTypes, ",");
		}
		if (wikiUnrendered == true)
		{
			// Wraps the wiki table in a table-plus macro, for example
			// "{table-plus:id=TBL7|heading=1|columnTypes=S,F|columnAttributes=}" followed by the
			// table and "{table-plus}".
			StringBuilder macroBuilder = new StringBuilder(); // convert
			// table
			// tag to
			// macro
			macroBuilder.append("{table-plus:id=").append(tableId);
			macroBuilder.append("|heading=").append(tableSorter.getHeading());
			macroBuilder.append("|columnTypes=").append(rawColumnTypes);
			if (columnAttributes != null)
			{
				macroBuilder.append("|columnAttributes=").append(columnAttributes);
			}
			macroBuilder.append('}');
			builder.insert(0, macroBuilder.toString());
			builder.append("\n{table-plus}");
			if (showWiki)
			{
				builder.append(subRenderer.render("\n{noformat}\n" + builder.toString() + "\n{noformat}",
						info.getConversionContext().getPageContext(), Constants.RENDER_MODE_WIKI));
			}
		}
		else
		{
			//
			// The table tag, if present must occur first. Additional table
			// attributes are extracted.
			//
			final int tableAt = builder.indexOf("<table");
			// Keeps whatever precedes the first table tag, then replaces that tag with the
			// standard sortable table tag. The old tag's extra attributes, plus the page and
			// attachment data attributes, are carried over onto the new tag.
			if (tableAt >= 0)
			{
				final int endMark = builder.indexOf(">", tableAt);
				String otherTableAttributes = builder.substring(tableAt + Constants.HTML_TABLE_START_LENGTH,
						endMark >= 0 ? endMark : builder.length());
				otherTableAttributes += macro.getDataAttrForPageAndAttachmentId(info, file, url);

				String outputString = builder.toString();
				builder = new StringBuilder();
				builder.append(outputString.substring(0, tableAt));
				// Rendered wiki output lacks TableUtil's wrapper markup. This adds the start
				// wrapper before the table and the end wrapper after the first "</table>".
				if (!html)
				{
					builder.append(TableUtil.getStartTableHtml(allowExport, true));
					if (outputString.contains("</table>"))
					{
						StringBuilder tempBuilder = new StringBuilder();
						tempBuilder.append(outputString.substring(0,
								outputString.indexOf("</table>") + "</table>".length()));
						tempBuilder.append(TableUtil.getEndTableHtml(allowExport, true, info.getContent(), tableId));
						tempBuilder.append(outputString.substring(outputString.indexOf("</table>")
								+ "</table>".length(), outputString.length()));
						outputString = tempBuilder.toString();
					}
				}
				// Add to the table tag such things as "this is a sortable
				// table" and
				// the additional table attributes, if any, appearing above.
				builder.append(ScriptUtils.getStandardTableHtml(info, tableId, otherTableAttributes));
				// Include the rest of the output previously created,
				// excluding the old table tag. Add in any computed
				// cell formatting and apply any unique style
				// definitions.
				if (endMark < outputString.length())
				{
					// The rest of the output after the old tag's ">" is passed on together with
					// endMark, so row and column styles are applied to it.
					builder.append(appendRowColStyles(info, outputString, endMark));
				}
				// The sorter script for this table id and the date helper functions follow the
				// table.
				builder.append(tableSorter.getJavaScriptHtml(tableId) + tableSorter.getJavaScriptForDateFunctions());
			}
		}
		return builder.toString();
	}

	/*
	 * Determine the index of the last row to be processed.
	 */
	private int getLastRowIndex(Sheet sheet, int lastColumnIndex, boolean[] isColumnHidden, boolean showHidden,
			boolean showHiddenColumns, boolean ignoreTrailingBlankRows)
	{
		// Walks upward from the bottom row and stops at the first row that has a visible non-blank
		// cell. For example, with 10 rows where rows 8 and 9 are blank, the result is 7. Hidden
		// rows count as blank when they are not shown.
		int lastRowIndex = sheet.getRows() - 1;
		if (ignoreTrailingBlankRows)
		{
			boolean isBlank = true;
			for (int rowIndex = lastRowIndex; rowIndex >= 0 && isBlank; rowIndex--)
			{
				if (showHidden || sheet.getRowView(rowIndex).isHidden() == false)
				{
					Cell[] row = sheet.getRow(rowIndex);
					for (int columnIndex = 0; columnIndex < row.length
							&& columnIndex <= lastColumnIndex && isBlank; columnIndex++)
					{
						if (showHiddenColumns || isColumnHidden[columnIndex] == false)
							isBlank = row[columnIndex].getContents().trim().equals("");
					}
				}
				if (isBlank)
					lastRowIndex--;
			}
		}
		return lastRowIndex;
	}

	/*
	 * Determine the index of the last column to be processed
	 */
	private int getLastColumnIndex(Sheet sheet, boolean showHidden, boolean showHiddenColumns,
			boolean ignoreTrailingBlankColumns)
	{
		// Walks leftward from the last column and stops at the first visible column holding a
		// non-blank cell in a visible row. Cells are blank when their trimmed contents are empty.
		int lastColumnIndex = sheet.getColumns() - 1;
		if (ignoreTrailingBlankColumns == true)
		{
			boolean isBlank = true;
			for (int columnIndex = lastColumnIndex; columnIndex >= 0 && isBlank == true; columnIndex--)
			{
				if (showHiddenColumns || sheet.getColumnView(columnIndex).isHidden() == false)
				{
					Cell[] column = sheet.getColumn(columnIndex);
					for (int rowIndex = 0; rowIndex < column.length
							&& isBlank == true; rowIndex++)
					{
						if (showHidden || sheet.getRowView(rowIndex).isHidden() == false)
							isBlank = column[rowIndex].getContents().trim().equals("");
					}
				}
				if (isBlank == true)
					lastColumnIndex--;
			}
		}
		return lastColumnIndex;
	}

	/**
	 * 
	 * @return The cell's contents as a string. In the case of date formula the
	 *         contents is formatted according to the cell format.
	 */
	private String getCellValueAsString(Cell cell) throws MacroExecutionException
	{
		// A null cell yields the empty string.
		String value = "";
		if (cell != null)
		{
			CellType cellType = cell.getType();
			// Dates use the cell's own DateFormat, so the output matches the format stored in the
			// workbook.
			if (cellType == CellType.DATE || cellType == CellType.DATE_FORMULA)
			{
				Date date = ((DateCell) cell).getDate();
				DateFormat dateFormat = ((DateCell) cell).getDateFormat();
				value = dateFormat.format(date);
			}
			else if (cellType == CellType.STRING_FORMULA)
			{
				StringFormulaCell formulaCell = (StringFormulaCell) cell;
				try
				{
					String formula = formulaCell.getFormula();
					// A HYPERLINK formula returns the formula itself so that generateOutput can
					// evaluate it. Other string formulas return their cached result.
					if (formula != null && formula.contains("HYPERLINK("))
						value = formula;
					else
						value = cell.getContents();
				}
				catch (FormulaException e)
				{
					log.error(e.getMessage());
					throw new MacroExecutionException(ScriptUtils.getText(i18nBean, i18nKey + ".error.getting-formula",
							new Object[] { e.getMessage() }));
				}
			}
			else if (cellType == CellType.FORMULA_ERROR)
				value = ErrorEval.NA.getErrorString();
			else
			{
				value = cell.getContents();
			}
		}

		return value;
	}

	@Override
	protected List<String> generateColumnTypes(Sheet sheet, int lastColumnIndex, boolean[] isColumnHidden,
			int firstDataRowIndex)
	{
		// Need to compute the sorter types.
		List<String> columnTypes = new ArrayList<String>();
		for (int columnIndex = 0; columnIndex <= lastColumnIndex; columnIndex++)
		{
			Cell[] column = sheet.getColumn(columnIndex);
			if (isColumnHidden[columnIndex] == true)
				continue;
			String columnType = "";
			String datePattern = null;
			CellType cellType;
			for (int rowIndex = firstDataRowIndex; rowIndex < column.length; rowIndex++)
			{
				if ((cellType = column[rowIndex].getType()) != CellType.EMPTY)
				{
					if (columnType.startsWith("D") == false
							&& (cellType == CellType.NUMBER || cellType == CellType.NUMBER_FORMULA
									|| cellType == CellType.BOOLEAN || cellType == CellType.BOOLEAN_FORMULA))
						columnType = "F";
					else if (columnType.equals("F") == true
							|| columnType.equals("FC") == true
							|| columnType.equals("C") == true
							|| columnType.equals("CC") == true
							|| (cellType != CellType.DATE && cellType != CellType.DATE_FORMULA))
					{
						columnType = "S";
						break; // Nothing else can matter
					}
					else
					{
						//
						// Date
						//
						DateFormat dateFormat = ((DateCell) column[rowIndex]).getDateFormat();
						String newDatePattern = "";
						if (dateFormat instanceof SimpleDateFormat)
							newDatePattern = ((SimpleDateFormat) dateFormat).toPattern();
						if (datePattern == null)
							datePattern = newDatePattern;
						else if (datePattern.equals(newDatePattern))
							columnType = "D" + datePattern;
						else
							columnType = "D";
					}
				}
			}
			if (columnType.equals(""))
				columnType = "S";
			columnTypes.add(columnType);
		}
		return columnTypes;
	}

	@Override
	protected int getHiddenColumnCount(Sheet sheet, int lastColumnIndex, boolean[] isColumnHidden, boolean showHidden,
			boolean showHiddenColumns, String columnString)
	{
		// Two modes. With no column list, a column is hidden when its column view says so, unless
		// showHiddenColumns is set. With a list of 1-based numbers, only the listed columns are
		// visible. For example, "1,3" with lastColumnIndex 3 shows columns 0 and 2 and returns 2.
		int hiddenColumnCount = 0;
		if (columnString.equals(""))
		{
			for (int columnIndex = 0; columnIndex <= lastColumnIndex; columnIndex++)
			{
				if (showHiddenColumns == true || sheet.getColumnView(columnIndex).isHidden() == false)
					isColumnHidden[columnIndex] = false;
				else
				{
					hiddenColumnCount++;
					isColumnHidden[columnIndex] = true;
				}
			}
		}
		else
		{ // get info about visible columns
			String[] columnList = columnString.split(",");
			hiddenColumnCount = lastColumnIndex + 1;
			for (int columnIndex = 0; columnIndex <= lastColumnIndex; columnIndex++)
				isColumnHidden[columnIndex] = true;
			for (int i = 0; i < columnList.length; i++)
			{
				int index;
				try
				{
					// Entries are parsed untrimmed, so " 3" fails to parse and is ignored, as are
					// non-numeric entries and numbers outside 1 to lastColumnIndex + 1.
					index = Integer.parseInt(columnList[i]) - 1;
				}
				catch (NumberFormatException exception)
				{
					index = -1;
				}
				if (index >= 0 && index <= lastColumnIndex)
				{
					isColumnHidden[index] = false;
					hiddenColumnCount--;
				}
			}
		}
		return hiddenColumnCount;
	}

	/**
	 * Builds a style attribute that begins with a space and holds the background colour, font
	 * colour, family, size, italic, weight and alignment. A null format or any exception gives an
	 * empty string, so formatting never stops rendering.
	 */
	protected static String htmlModifierForCellFormat(CellFormat format)
	{
		try
		{

			if (format == null)
			{
				return "";
			}

			Font font = format.getFont();
			RGB fontRGB = font.getColour().getDefaultRGB();
			RGB bgRGB = format.getBackgroundColour().getDefaultRGB();
			String colorString = "#" + int1ToHex(fontRGB.getRed()) + int1ToHex(fontRGB.getGreen())
					+ int1ToHex(fontRGB.getBlue());
			String bgString = "#" + int1ToHex(bgRGB.getRed()) + int1ToHex(bgRGB.getGreen()) + int1ToHex(bgRGB.getBlue());
			String align;
			align = format.getAlignment().getDescription();
			// JXL's "centre" maps to CSS "center". "general" and "fill" add no text-align, and any
			// other description is used as it is.
			if (align.equals("centre"))
			{
				align = "center";
			}
			else if (align.equals("general"))
			{
				align = "";
			}
			else if (align.equals("fill"))
			{
				align = "";
			}

			if (!align.equals(""))
			{
				align = "; text-align:" + align;
			}
			return " style=\"background:" + bgString + "; color:" + colorString + "; font-family:" + HtmlUtil.htmlEncode(font.getName())
					+ "; font-size:" + font.getPointSize() + "pt" + (font.isItalic() ? "; font-style: italic" : "")
					+ "; font-weight:" + font.getBoldWeight() + align + ";\"";

		}
		catch (Exception e)
		{
			return "";
		}

	}

	/**
	 * Returns spans for the first merged region containing the cell, or null when the cell is not
	 * merged. For example, a region from row 1, column 1 to row 2, column 3 gives rowspan="2"
	 * colspan="3".
	 */
	public String getRowAndColSpanForTable(Cell cell, Sheet sheet)
	{
		String rowAndColspan = null;
		for (Range mergedRange : sheet.getMergedCells())
		{
			if (isInRange(mergedRange, cell))
			{
				int rowspan = mergedRange.getBottomRight().getRow() - mergedRange.getTopLeft().getRow() > 0 ? mergedRange
						.getBottomRight().getRow() - mergedRange.getTopLeft().getRow() + 1 : 1;
				int colspan = mergedRange.getBottomRight().getColumn() - mergedRange.getTopLeft().getColumn() > 0 ? mergedRange
						.getBottomRight().getColumn() - mergedRange.getTopLeft().getColumn() + 1 : 1;
				rowAndColspan = "rowspan=\"" + rowspan + "\" colspan=\"" + colspan + "\"";
				return rowAndColspan;
			}
		}

		return rowAndColspan;
	}

	/**
	 * True only for the cell at a merged region's top-left corner, which is the one cell
	 * generateOutput writes for that region.
	 */
	public boolean isTopLeftCellInMergedRegion(Cell cell, Sheet sheet)
	{
		for (Range mergedRange : sheet.getMergedCells())
		{
			if (isInRange(mergedRange, cell) && (mergedRange.getTopLeft().getRow() == cell.getRow())
					&& (mergedRange.getTopLeft().getColumn() == cell.getColumn()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Both corners are inclusive, so a cell on any edge of the range counts as inside.
	 */
	public boolean isInRange(Range range, Cell cell)
	{
		boolean isInRange = false;
		Cell topleft = range.getTopLeft();
		Cell bottomRight = range.getBottomRight();
		if (cell.getRow() >= topleft.getRow() && cell.getRow() <= bottomRight.getRow()
				&& cell.getColumn() >= topleft.getColumn() && cell.getColumn() <= bottomRight.getColumn())
		{
			isInRange = true;
		}
		return isInRange;
	}

}
