/*
 * Runs the excel macro on workbooks built with POI in both the xlsx and the legacy xls format. The
 * tests supply each workbook as a page attachment or over a local HTTP address, using helpers
 * inherited from ExcelTestBase, and then check the HTML or wiki output the macro returns.
 * Assertions compare the column-type array passed to customTable: an xlsx file, or an xls file
 * under the Current process option, gives FF for the price column, while the legacy reader gives
 * F. One test starts its own slow HTTP server to show that two concurrent renders on the single
 * macro instance each delete only their own temporary copy.
 */
package org.ellaria.confluence.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.renderer.v2.macro.MacroException;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.ellaria.stubs.PluginHost;
import org.ellaria.stubs.StandIn;
import org.ellaria.stubs.StandInUser;
import org.junit.jupiter.api.Test;

class ExcelMacroTest extends ExcelTestBase {

	@Test
	void xlsxAttachmentAsSortableTableAndWiki() throws Exception {
		// The sheets parameter selects Fruit by name; the hidden pear row must not appear, and the
		// total row sums to 9.
		attach("book.xlsx", workbook(new XSSFWorkbook()));
		String html = excel("name=book.xlsx", "sheets=Fruit");
		assertTrue(html.contains("<table id=\"TBL"), html);
		assertTrue(html.contains("<tr><th class=\"confluenceTh\" >Name</th><th class=\"confluenceTh\" >Price</th>"), html);
		assertTrue(html.contains("<td class=\"confluenceTd\" ><a href=\"https://example.org/apple\">about apples</a></td>"), html);
		assertTrue(html.contains("<td class=\"confluenceTd\" >total</td><td class=\"confluenceTd\" >9</td>"), html);
		assertFalse(html.contains("pear"), "hidden row shown: " + html);
		// The table id starts with TBL and its column types reach the customTable script as S, FF
		// and S.
		assertTrue(html.contains(".customTable('TBL") && html.contains("['S','FF','S']"), html);
		String wiki = excel("name=book.xlsx", "sheets=Fruit", "output=wiki");
		// Wiki output uses double bars for heading cells and single bars for data cells.
		assertTrue(wiki.contains("||Name ||Price ||Link ||") && wiki.contains("|total |9 |"), wiki);
	}

	@Test
	void xlsFromUrlThroughJxlAsHtmlAndWiki() throws Exception {
		String url = serve("book.xls", workbook(new HSSFWorkbook())) + "/book.xls";
		// sheets=1 picks the first sheet by number, here read from a URL instead of an attachment.
		String html = excel("url=" + url, "sheets=1");
		assertTrue(html.contains("<a href=\"https://example.org/apple\">about apples</a>"), html);
		// The check for no doubled closing row tag guards against an empty row being written
		// around the skipped hidden row.
		assertTrue(html.contains(">total</td><td class=\"confluenceTd\" >9</td>") && !html.contains("pear") && !html.contains("</tr>\n</tr>"), html);
		// JXL's column types (POI would give FF)
		assertTrue(html.contains("['S','F','S']"), html);
		String wiki = excel("url=" + url, "sheets=Fruit", "output=wiki", "showWiki=true");
		assertTrue(wiki.contains("||Name ||Price ||Link ||") && wiki.contains("|apple |2 | <a href=\"https://example.org/apple\">about apples</a>"), wiki);
		// With showWiki the wiki table is counted twice, because the source is shown alongside the
		// result.
		assertEquals(2, StringUtils.countMatches(wiki, "||Name ||Price ||Link ||"), wiki);
	}

	@Test
	void pagesRenderingAtOnceEachDeleteTheirOwnCopy() throws Exception {
		byte[] data = workbook(new XSSFWorkbook());
		String fastUrl = serve("fast.xlsx", data) + "/fast.xlsx";
		CountDownLatch fastDone = new CountDownLatch(1);
		// This server sends the first 10 bytes and then blocks until the fast render has finished,
		// keeping its temporary copy on disk meanwhile.
		HttpServer slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slowServer.createContext("/slow.xlsx", exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data, 0, 10);
			exchange.getResponseBody().flush();
			try {
				fastDone.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			exchange.getResponseBody().write(data, 10, data.length - 10);
			exchange.close();
		});
		slowServer.start();
		// the host renders every page with the one instance of the macro
		ExcelMacro macro = (ExcelMacro) host.create(ExcelMacro.class);
		DefaultConversionContext context = new DefaultConversionContext(PluginHost.contextPage().toPageContext());
		Path slowCopy = home.resolve("temp/slow.xlsx");
		CompletableFuture<String> slow = CompletableFuture.supplyAsync(() -> {
			// The thread-local user is not inherited by the pool thread, so the admin user is set
			// there.
			AuthenticatedUserThreadLocal.set(StandInUser.ADMIN);
			try {
				return macro.execute(parameters("url=http://" + slowServer.getAddress().getHostString() + ":" + slowServer.getAddress().getPort() + "/slow.xlsx",
						"sheets=Notes"), "", context);
			} catch (Exception e) {
				// supplyAsync cannot throw checked exceptions, so they are wrapped and rethrown
				// when the result is read.
				throw new IllegalStateException(e);
			}
		});
		// Waits until the slow download has created its file under the home's temp directory
		// before starting the fast render.
		while (!Files.exists(slowCopy)) {
			Thread.sleep(10);
		}
		// The fast render must finish while the slow copy still exists, and must not delete it.
		assertTrue(macro.execute(parameters("url=" + fastUrl, "sheets=Notes"), "", context).contains(">note one</th>"));
		fastDone.countDown();
		assertTrue(slow.get(10, TimeUnit.SECONDS).contains(">note one</th>"));
		slowServer.stop(0);
		// Once the slow render completes, its own copy is gone.
		assertFalse(Files.exists(slowCopy));
	}

	@Test
	void sheetRowAndColumnOptions() throws Exception {
		attach("book.xlsx", workbook(new XSSFWorkbook()));
		// Without a sheets parameter both sheets are shown; splitting on the table tag gives one
		// more part than there are tables.
		assertEquals(2, excel("name=book.xlsx").split("<table ").length - 1);
		// heading=0 shows the first row as data cells rather than a heading.
		String notes = excel("name=book.xlsx", "sheets=Notes", "heading=0");
		assertTrue(notes.contains("<td class=\"confluenceTd\" >note one</td>") && !notes.contains("Fruit") && !notes.contains("apple"), notes);
		// Column numbers count from 1, so 1,3 keep Name and Link and drop Price; showHidden brings
		// the pear row back.
		String columns = excel("name=book.xlsx", "sheets=Fruit", "columns=1,3", "showHidden=true");
		assertTrue(columns.contains("<th class=\"confluenceTh\" >Name</th><th class=\"confluenceTh\" >Link</th></tr>"), columns);
		assertTrue(columns.contains(">pear</td>") && !columns.contains(">Price<"), columns);
		// With maxRowsLimit at 2 the apple row is shown but plum is cut, and a notice says how
		// many rows are shown.
		setting("maxRowsLimit", "2");
		String limited = excel("name=book.xlsx", "sheets=Fruit");
		assertTrue(limited.contains("Only the first 2 rows are shown") && limited.contains("apple") && !limited.contains("plum"), limited);
	}

	@Test
	void columnsAfterEmptyCellsAreShown() throws Exception {
		XSSFWorkbook book = new XSSFWorkbook();
		// Cells are set only in columns 0 and 3; the two empty columns between them must still
		// count, giving four S types.
		Row row = book.createSheet("Gaps").createRow(0);
		row.createCell(0).setCellValue("Name");
		row.createCell(3).setCellValue("Note");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		book.write(out);
		attach("gaps.xlsx", out.toByteArray());
		String html = excel("name=gaps.xlsx");
		assertTrue(html.contains(">Note</th></tr>") && html.contains("['S','S','S','S']"), html);
	}

	@Test
	void upperCaseExtension() throws Exception {
		// The extension is matched regardless of case.
		attach("STOCK.XLSX", workbook(new XSSFWorkbook()));
		String html = excel("name=STOCK.XLSX", "sheets=Notes");
		assertTrue(html.contains(">note one</th>"), html);
	}

	@Test
	void workbookNamedWithoutExtensionIsTypedByItsContent() throws Exception {
		// A workbook named without an extension is read by its content: the xlsx gives FF and the
		// xls gives F.
		String url = serve("export-sheet", workbook(new XSSFWorkbook())) + "/export-sheet";
		String html = excel("url=" + url, "sheets=Fruit");
		assertTrue(html.contains(">apple</td>") && html.contains("['S','FF','S']"), html);
		attach("export-old", workbook(new HSSFWorkbook()));
		assertTrue(excel("name=export-old", "sheets=Fruit").contains("['S','F','S']"));
	}

	@Test
	void hiddenRowsAndColumnsFormattingWikiSourceAndPaddingOverTwoSheets() throws Exception {
		attach("book.xlsx", workbook(new XSSFWorkbook()));
		// showHidden brings back the hidden pear row and the second note, in both formats and over
		// two sheets.
		String hidden = excel("name=book.xlsx", "sheets=Fruit,Notes", "showHidden=true");
		assertTrue(hidden.contains(">pear</td>") && hidden.contains(">note two</th>"), hidden);
		attach("book.xls", workbook(new HSSFWorkbook()));
		String legacy = excel("name=book.xls", "sheets=Fruit,Notes", "showHidden=true");
		assertTrue(legacy.contains(">pear</td>") && legacy.contains(">note two</th>"), legacy);
		// formatCell adds inline font styles; the empty third column of the total row is filled
		// with a non-breaking space rather than dropped.
		String html = excel("name=book.xlsx", "sheets=Fruit", "columns=1,3", "formatCell=true");
		assertFalse(html.contains("<tr></tr>"), html);
		assertTrue(html.contains("font-weight:normal;\">plum</td>"), html);
		assertTrue(html.contains("font-weight:bold;\">total</td><td class=\"confluenceTd\" >&nbsp;</td></tr>"), html);
		String wiki = excel("name=book.xlsx", "sheets=Fruit", "output=wiki", "showWiki=true");
		// The wiki source must not contain a cell made only of line breaks.
		assertFalse(wiki.contains("<br /> | <br />"), wiki);
		assertEquals(2, StringUtils.countMatches(wiki, "||Name ||Price ||Link ||"), wiki);
	}

	@Test
	void oldWikiMarkupMacroReachesTheSameCode() throws Exception {
		attach("book.xls", workbook(new HSSFWorkbook()));
		// The true flag takes the wiki-markup entry point; it gives the same legacy column types,
		// and its errors arrive as MacroException.
		String html = host.macro("excel", parameters("name=book.xls", "sheets=Fruit"), "", true);
		assertTrue(html.contains("<a href=\"https://example.org/apple\">about apples</a>") && html.contains("['S','F','S']"), html);
		MacroException missing = assertThrows(MacroException.class, () -> host.macro("excel", parameters("name=book.xls", "sheets=Nope"), "", true));
		assertEquals("Sheet: 'Nope' not found", missing.getMessage());
	}

	@Test
	void withoutLicenceTheMacroRefuses() {
		StandIn.service(PluginLicenseManager.class).setLicense(null);
		// Even empty attachment bytes fail on the license check first, with its own message.
		attach("book.xlsx", new byte[0]);
		MacroExecutionException e = assertThrows(MacroExecutionException.class, () -> excel("name=book.xlsx"));
		assertTrue(e.getMessage().startsWith("Unlicensed: the excel macro needs a valid license"), e.getMessage());
	}

	@Test
	void processOptionCurrentReadsLegacyFilesWithPoi() throws Exception {
		attach("book.xls", workbook(new HSSFWorkbook()));
		// With the Current setting an xls file is read like an xlsx and gives FF; the macro's
		// processOption=Legacy parameter overrides it back to F.
		setting("processOption", "Current");
		assertTrue(excel("name=book.xls", "sheets=Fruit").contains("['S','FF','S']"));
		assertTrue(excel("name=book.xls", "sheets=Fruit", "processOption=Legacy").contains("['S','F','S']"));
	}

	@Test
	void errors() throws Exception {
		// With no attachment name, filename, url or profile, the macro says how to name a
		// workbook.
		assertEquals("Name the workbook: an attachment (name, with page and space), a file (filename), a url or a profile.",
				assertThrows(MacroExecutionException.class, () -> excel("sheets=1")).getMessage());
		attach("broken.xls", "not a workbook".getBytes());
		String unreadable = assertThrows(MacroExecutionException.class, () -> excel("name=broken.xls")).getMessage();
		// Content that is not a workbook is reported with the attachment name prefixed by a caret.
		assertTrue(unreadable.startsWith("Unexpected error reading the file: ^broken.xls is not an Excel workbook"), unreadable);
		attach("book.xlsx", workbook(new XSSFWorkbook()));
		assertEquals("Sheet: 'Nope' not found", assertThrows(MacroExecutionException.class, () -> excel("name=book.xlsx", "sheets=Nope")).getMessage());
		// A maximum file size of 0 MB rejects any workbook, even a small one.
		setting("fileSize", "0");
		assertEquals("The workbook is larger than the maximum file size of 0 MB.",
				assertThrows(MacroExecutionException.class, () -> excel("name=book.xlsx")).getMessage());
		String url = serve("book.xlsx", workbook(new XSSFWorkbook())) + "/book.xlsx";
		// With domain blocking on, the local server's address is refused.
		setting("allowBlacklistDomainsOption", "on");
		String blocked = assertThrows(MacroExecutionException.class, () -> excel("url=" + url)).getMessage();
		assertTrue(blocked.contains("its address is blocked"), blocked);
	}
}
