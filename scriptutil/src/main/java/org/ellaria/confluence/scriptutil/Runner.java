package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.macro.MacroExecutionException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs an external program (its arguments, the program first): feeds the content to its standard
 * input and keeps its standard output as the output type asks (text, bytes or an image), the lines
 * of its standard error and its exit code.
 */
public class Runner {

	protected final Logger log = LoggerFactory.getLogger(getClass());

	private String content = "";
	private String[] args;
	private RunnableStreamReader.Type outputType = RunnableStreamReader.Type.TEXT;
	private RunnableStreamReader outputReader;
	private RunnableStreamReader errorReader;
	/**
	 * -1 until a run ends, and also after a failed start or an interruption.
	 */
	private int exitCode = -1;

	public void setContent(String content) {
		this.content = (content == null) ? "" : content;
	}

	public void setArgs(String[] args) {
		this.args = args;
	}

	public void setOutputType(RunnableStreamReader.Type outputType) {
		this.outputType = outputType;
	}

	/**
	 * Runs the program to its end.
	 *
	 * @throws MacroExecutionException when the program can't be started or the run is interrupted
	 */
	public void run() throws MacroExecutionException {
		Process process;
		try {
			// args must hold at least the program; an empty array makes start throw an exception
			// other than IOException.
			process = new ProcessBuilder(args).start();
		} catch (IOException e) {
			throw new MacroExecutionException("Unable to run " + args[0] + ": " + e.toString(), e);
		}
		outputReader = new RunnableStreamReader(process.getInputStream(), outputType);
		errorReader = new RunnableStreamReader(process.getErrorStream(), RunnableStreamReader.Type.TEXT);
		Thread outputThread = new Thread(outputReader);
		Thread errorThread = new Thread(errorReader);
		// Both readers run before any input is written: otherwise a program that writes while it
		// reads could fill its output pipe and wait while this thread waits to write.
		outputThread.start();
		errorThread.start();
		// Closing the input tells the program it has everything; a program that reads to the end
		// would never exit without it.
		try (OutputStream in = process.getOutputStream()) {
			in.write(content.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			// the program stopped reading its input, as after an error it reports on its own
			log.debug("Input not taken by {}: {}", args[0], e.toString());
		}
		try {
			exitCode = process.waitFor();
			// Joined after the exit, so the readers' bytes are complete before a getter runs.
			outputThread.join();
			errorThread.join();
		} catch (InterruptedException e) {
			destroyProcess(process);
			// The interrupt status is set again for the caller.
			Thread.currentThread().interrupt();
			throw new MacroExecutionException("Interrupted while running " + args[0], e);
		}
	}

	/**
	 * Stops the program and closes its streams.
	 */
	protected void destroyProcess(Process process) {
		try {
			process.getOutputStream().close();
			process.getInputStream().close();
			process.getErrorStream().close();
		} catch (IOException e) {
			log.debug("Unable to close the streams of a process: {}", e.toString());
		}
		process.destroy();
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getOutputString() {
		return (outputReader == null) ? "" : outputReader.getText();
	}

	public List<String> getOutput() {
		// Null before any run, while getOutputString gives "" and getBytes an empty array.
		return (outputReader == null) ? null : outputReader.getLines();
	}

	public byte[] getBytes() {
		return (outputReader == null) ? new byte[0] : outputReader.getBytes();
	}

	public BufferedImage getImage() {
		return (outputReader == null) ? null : outputReader.getImage();
	}

	public List<String> getErrorList() {
		return (errorReader == null) ? null : errorReader.getLines();
	}
}
