/*
 * Gives each excel test a freshly loaded plug-in in a temporary home, run as an administrator with
 * a licence set. It also gives helpers that build a two-sheet workbook, attach it or store
 * settings, call the excel macro with key=value parameters, and serve bytes over HTTP on the
 * loopback interface. A test uses at most one server at a time: serve replaces the server field,
 * and tearDown stops it.
 */
package org.ellaria.confluence.excel;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.ellaria.stubs.HostStore;
import org.ellaria.stubs.PluginHost;
import org.ellaria.stubs.StandIn;
import org.ellaria.stubs.StandInUser;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the plug-in in the stand-in host behind the licence check, with a licence given; makes
 * workbooks and serves them from a local server.
 */
abstract class ExcelTestBase {

	@TempDir
	Path home;

	PluginHost host;
	HttpServer server;
	/**
	 * The Authorization header of the latest request to the server, or null if none was sent.
	 */
	String authorization;

	@BeforeEach
	void setUp() throws Exception {
		// The order matters here: the host's state is reset and the user set first, and the home
		// property must be set before load so that the host uses this test's folder. The licence
		// can only be given once the host has loaded.
		StandIn.reset();
		AuthenticatedUserThreadLocal.set(StandInUser.ADMIN);
		System.setProperty("standin.home", home.toString());
		host = PluginHost.load();
		StandIn.service(PluginLicenseManager.class).setLicense(new PluginLicense(null));
	}

	@AfterEach
	void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	/**
	 * Sheet Fruit: a heading row, apple 2 with a HYPERLINK formula, a hidden row pear 3, plum 4,
	 * and a bold total with the SUM of the prices; sheet Notes: a cell and one in a hidden column.
	 */
	static byte[] workbook(Workbook workbook) throws Exception {
		Sheet fruit = workbook.createSheet("Fruit");
		// Apple's row has only two cells here, so the HYPERLINK formula can go in its third
		// column.
		Object[][] rows = {{"Name", "Price", "Link"}, {"apple", 2}, {"pear", 3, "-"}, {"plum", 4, "-"}, {"total"}};
		for (int r = 0; r < rows.length; r++) {
			Row row = fruit.createRow(r);
			for (int c = 0; c < rows[r].length; c++) {
				if (rows[r][c] instanceof Integer) {
					row.createCell(c).setCellValue((Integer) rows[r][c]);
				} else {
					row.createCell(c).setCellValue((String) rows[r][c]);
				}
			}
		}
		fruit.getRow(1).createCell(2).setCellFormula("HYPERLINK(\"https://example.org/apple\",\"about apples\")");
		// Zero height hides pear's row, yet the SUM below still counts it: 2 + 3 + 4 gives 9.
		fruit.getRow(2).setZeroHeight(true);
		fruit.getRow(4).createCell(1).setCellFormula("SUM(B2:B4)");
		Font bold = workbook.createFont();
		bold.setBold(true);
		CellStyle style = workbook.createCellStyle();
		style.setFont(bold);
		fruit.getRow(4).getCell(0).setCellStyle(style);
		Sheet notes = workbook.createSheet("Notes");
		notes.createRow(0).createCell(0).setCellValue("note one");
		notes.getRow(0).createCell(1).setCellValue("note two");
		notes.setColumnHidden(1, true);
		// Evaluating before writing stores the formula results in the file, so readers that do not
		// evaluate formulas still see values.
		workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		// The workbook passed in is closed here and can't be used afterwards.
		workbook.close();
		return out.toByteArray();
	}

	static void attach(String name, byte[] data) {
		HostStore.storeAttachment(PluginHost.contextPage(), name, data);
	}

	static void setting(String key, String value) {
		StandIn.service(BandanaManager.class).setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel." + key, value);
	}

	static Map<String, String> parameters(String... params) {
		Map<String, String> map = new HashMap<>();
		for (String param : params) {
			// Splits at the first '=', so a value may itself hold '='. A parameter without '='
			// makes substring fail.
			map.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		}
		return map;
	}

	String excel(String... params) throws Exception {
		// False asks for the current macro rather than the old wiki-markup one.
		return host.macro("excel", parameters(params), "", false);
	}

	/** Serves the data at /NAME from a local server, keeping the Authorization header it gets; the server's URL. */
	String serve(String name, byte[] data) throws Exception {
		// Port 0 lets the system pick a free port, and the returned URL carries it without a
		// trailing slash.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/" + name, exchange -> {
			// This is taken on every request, so only the last request's header is kept.
			authorization = exchange.getRequestHeaders().getFirst("Authorization");
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}
}
