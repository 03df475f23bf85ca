/*
 * Servlet that answers a GET with a PNG of a graph described by request parameters.
 * GraphvizUtils.getUpdatedSyntax turns wikiSyntax and macroName into the script, the dot layout
 * program runs on it through a DotRunner, and the image is written to the response. Any failure is
 * only logged.
 */
package org.ellaria.confluence.graphviz;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.graphviz.util.GraphvizUtils;
import org.ellaria.confluence.scriptutil.RunnableStreamReader;

public class GraphvizImageDownloadResource extends HttpServlet {

	private static final long serialVersionUID = 1L;
	/**
	 * Image format handed both to the runner and to ImageIO.write.
	 */
	String output = "png";
	String urlString = null;
	private static final Logger log = LoggerFactory.getLogger(GraphvizImageDownloadResource.class);
	
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		BufferedImage bufferedImage = null;
		String macroName  = req.getParameter("macroName");
		String wikiSyntax = req.getParameter("wikiSyntax");
		
		log.debug("macroName :" + macroName + "  wikiSyntax " + wikiSyntax);
		
		String markupSyntax = GraphvizUtils.getUpdatedSyntax(wikiSyntax, macroName);
		
		try {		
			
			DotRunner dotRunner = GraphvizUtils.getRunner(markupSyntax, output, "dot", RunnableStreamReader.Type.IMAGE);
			bufferedImage = dotRunner.getImage();			
			resp.setContentType("image/png");
			ImageIO.write(bufferedImage, output, resp.getOutputStream());
			
		} catch (Exception e) {
			log.error("Error while loading an image", e);
		} finally {
			// The image buffer is flushed in the finally block whether or not writing succeeded.
			if (bufferedImage != null) {
				bufferedImage.flush();
			}
		}
	}
}
