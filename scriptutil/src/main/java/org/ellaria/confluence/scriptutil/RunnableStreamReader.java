package org.ellaria.confluence.scriptutil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a stream of a running process to its end on its own thread, so that the process never
 * waits on a full pipe, and gives what it read as the type asks: text lines, bytes or an image.
 */
public class RunnableStreamReader implements Runnable {

	public enum Type {
		TEXT, BYTES, IMAGE
	}

	private static final Logger log = LoggerFactory.getLogger(RunnableStreamReader.class);

	private final InputStream stream;
	private final Type type;
	/**
	 * Empty until run has read the stream, and stays empty when the read fails, so the getters
	 * never see null.
	 */
	private byte[] bytes = new byte[0];

	public RunnableStreamReader(InputStream stream, Type type) {
		this.stream = stream;
		this.type = type;
	}

	@Override
	public void run() {
		try (InputStream in = stream) {
			// Everything is held in memory; the type only records which getter the caller means to
			// use.
			bytes = in.readAllBytes();
		} catch (IOException e) {
			log.error("Unable to read the output of a process", e);
		}
	}

	public Type getType() {
		return type;
	}

	/**
	 * Complete only after the reading thread has ended; Runner.run joins it before any getter is
	 * used.
	 */
	public byte[] getBytes() {
		return bytes;
	}

	public String getText() {
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * The text's lines; none for empty output.
	 */
	public List<String> getLines() {
		String text = getText();
		// LF and CRLF both end a line; split drops trailing empty lines, so "a\n\n" gives one
		// line.
		return text.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(text.split("\\r?\\n")));
	}

	/**
	 * The image ImageIO reads from the bytes; null when they are no image it can read.
	 */
	public BufferedImage getImage() {
		try {
			return bytes.length == 0 ? null : ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			log.error("Unable to read an image from the output of a process", e);
			return null;
		}
	}
}
