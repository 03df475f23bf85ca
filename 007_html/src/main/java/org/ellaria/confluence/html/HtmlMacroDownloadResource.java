/*
 * Serves a temp file written by HtmlMacro's iframe path. The fileKey parameter is rejected with
 * 400 if it contains "/", "\" or "..". Otherwise it maps to temp/html_iframe<key>.txt under the
 * local home. The file is copied to the response and deleted once the copy completes, so a key can
 * be read back only once.
 */
package org.ellaria.confluence.html;

import com.atlassian.confluence.setup.BootstrapManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class HtmlMacroDownloadResource extends HttpServlet {
	private static final long serialVersionUID = 1L;
	protected final BootstrapManager bootstrapManager;

	public HtmlMacroDownloadResource(BootstrapManager bootstrapManager) {
		this.bootstrapManager = bootstrapManager;
	}

    @Override
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws ServletException, IOException {

		// A missing fileKey passes the check below and, through string concatenation, becomes the
		// name "html_iframenull.txt".
		String fileKey = httpServletRequest.getParameter("fileKey");

		// the key must not leave the temp directory
		if (fileKey != null && (fileKey.contains("/") || fileKey.contains("\\") || fileKey.contains(".."))) {
			httpServletResponse.sendError(HttpServletResponse.SC_BAD_REQUEST);
			return;
		}

		// convert the fileKey to the acual file name
		String fileName = "/temp/html_iframe" + fileKey + ".txt";
		// Rebuilds the name HtmlMacro cut its key from, by putting back the "html_iframe" prefix
		// and ".txt" suffix.
		File file = new File(bootstrapManager.getLocalHome() + fileName);
		PrintWriter printWriter = httpServletResponse.getWriter();
		// Opened before the try, so a missing file throws FileNotFoundException before any copy or
		// delete.
		final BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
		try {
			// Deletion follows the copy, so a failed copy leaves the file in place.
			IOUtils.copy(bufferedReader, printWriter);
			// delete file now, this temp file is not useful anymore
			Files.deleteIfExists(Paths.get(file.getAbsolutePath()));
		} finally {
			// Both the response writer and the reader are closed quietly, whatever the outcome of
			// the copy.
			IOUtils.closeQuietly(printWriter);
			IOUtils.closeQuietly(bufferedReader);
		}
    }
}
