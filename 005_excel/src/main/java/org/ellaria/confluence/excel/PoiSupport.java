package org.ellaria.confluence.excel;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.common.usermodel.HyperlinkType;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;

import org.apache.poi.poifs.filesystem.NotOLE2FileException;
import org.apache.poi.ss.formula.eval.BuiltinFunctionsOverloader;
import org.apache.poi.ss.formula.eval.ErrorEval;
import org.apache.poi.ss.formula.eval.NotImplementedException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.ellaria.confluence.excel.service.ManageProfileService;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.tablesorter.TableUtil;

/**
 * The Class PoiSupport renders Excel workbooks using the Apache POI API.
 */
public class PoiSupport extends BaseSupport {

  /** The formula eval. */
  FormulaEvaluator formulaEval;

  /**
   * Instantiates a new poi support.
   *
   * @param macro the macro
   * @param settingsManager the settings manager
   * @param pageBuilderService the page builder service
   */
  PoiSupport(ExcelMacro macro, SettingsManager settingsManager, PageBuilderService pageBuilderService,
      BandanaManager bandanaManager, UserAccessor userAccessor, SubRenderer subRenderer, I18NBean i18nBean,
      String i18nKey, I18nResolver i18nResolver ,ManageProfileService manageProfileService) {
    super(macro, settingsManager, pageBuilderService, bandanaManager, userAccessor, subRenderer, i18nBean, i18nKey, i18nResolver
        ,manageProfileService);
  }

  /**
   * The workbook built here is closed, and the temp file removed, by getPOIOutput.
   */
  @Override
  protected String process(MacroInfo info, String file, String url) throws MacroExecutionException {

    // get some memory info
    MemoryUsage heapUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    // Bytes are converted to megabytes by integer division, e.g. 1,572,864 bytes gives 1M.
    long maxMemory = heapUsage.getMax() / (1024 * 1024);
    long usedMemory = heapUsage.getUsed() / (1024 * 1024);
    log.debug("Memory Use :" + usedMemory + "M/" + maxMemory + "M");

    log.debug("Using the apache poi API");
    Workbook workbook = createPOIWorkbook(info);
    return getPOIOutput(info, workbook);
  }

  /**
   * Creates the POI workbook.
   *
   * @param info the info
   * @return the workbook
   * @throws MacroExecutionException the macro execution exception
   */
  protected Workbook createPOIWorkbook(MacroInfo info) throws MacroExecutionException {
    Workbook workbook = null;
    File input = null;

    // With a profile, the workbook is read from the stream set up for that profile; otherwise the
    // file or url is fetched.
    if (StringUtils.isNotBlank(profile))
      input = macro.inputStreamToFile(info, fileInputStream, null, url);
    else
      input = macro.getFile(info, file, url);

    try {
      // Build the workbook
      workbook = WorkbookFactory.create(input);

      // Formula evaluator used when reading cell values
      formulaEval = workbook.getCreationHelper().createFormulaEvaluator();
      // Formulas that refer to other workbooks are evaluated from their cached results instead of
      // failing on the missing file.
      formulaEval.setIgnoreMissingWorkbooks(true);

    } catch (NotOLE2FileException e) { // catch here to do problem determination if file is valid
      log.error(e.getMessage(), e);
      // Input that is not a recognised workbook goes to helpProblemDetermination. If that returns
      // instead of throwing, null is returned and formulaEval stays unset.
      helpProblemDetermination(info, e,url);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
      throw new MacroExecutionException(ScriptUtils.getText(i18nBean, i18nKey + ".unexpected.error.reading.file", e.toString()));
    } catch (IllegalArgumentException e) {
      helpProblemDetermination(info, e,url);
    }

    return workbook;
  }

  /**
   * Gets the POI output.
   *
   * @param info the info
   * @param workbook the workbook
   * @return the POI output
   * @throws MacroExecutionException the macro execution exception
   */
  public String getPOIOutput(MacroInfo info, Workbook workbook) throws MacroExecutionException {
    try {

      // which sheets to process ?
      if (sheetString == null) {
        int noOfSheets;
        // The default sheet list is every sheet in order, "1, 2, 3" for three sheets. sheetString
        // is a field, so the list built here is kept for later calls on this instance.
        sheetString = "1";
        // create list of sheets by default
        noOfSheets = workbook.getNumberOfSheets();
        for (int i = 2; i <= noOfSheets; i++)
          sheetString = sheetString + ", " + i;
      }

      String tableId = info.getMacroParams().getString("id", null);
      Integer intTableId = null;
      if (tableId != null) {
        tableId = HtmlUtil.htmlEncode(tableId);
        // A numeric id such as 7 becomes 7, 8, 9 for each rendered sheet. Any other id keeps its
        // text, and later sheets get the list position appended.
        try { // will increment the id if one provided and there is more than 1 sheet
          intTableId = Integer.parseInt(tableId);
        } catch (NumberFormatException nfe) {
          // swallow this
        }
      }

      String[] sheetList;
      sheetList = sheetString.split(",");

      StringBuilder output = new StringBuilder();
      Sheet sheet;
      log.debug("No. of sheets {}", sheetList.length);
      for (int i = 0; i < sheetList.length; i++) {
        log.debug("Processing sheet {}", i);
        try {
          // Entries are 1-based sheet numbers after trimming. An entry that is not a number is
          // looked up as a sheet name, and an unknown name or number ends rendering with an
          // exception.
          sheet = workbook.getSheetAt(Integer.parseInt(sheetList[i].trim()) - 1);
        } catch (NumberFormatException nfe) {
          // try by name
          sheet = workbook.getSheet(sheetList[i].trim());
        }
        catch (IndexOutOfBoundsException ie) {
          sheet = null;
        }
        if (sheet == null) {
          throw new MacroExecutionException("Sheet: '" + sheetList[i] + "' not found");
        } else {
          // Hidden sheets are skipped silently unless showHidden is set, and a skipped sheet does
          // not advance a numeric id.
          if (showHidden || !workbook.isSheetHidden(workbook.getSheetIndex(sheet))) {
            if (showSheetName)
              output.append(HtmlUtil.htmlEncode(sheet.getSheetName()));

            // If the user did not provide a table id we need to create one
            // for sorting, etc to work with
            if (tableId == null) {
              // The generated id is made once and shared by all later sheets, which then differ
              // only by suffix.
              tableId = "TBL" + Long.toString(ScriptUtils.getUniqueId());
            }

            String sheetTableId = "";
            // i is the position in the sheet list, not the count of rendered sheets, so a skipped
            // hidden sheet still advances the suffix. With a generated id TBL42 and three listed
            // sheets, the tables get TBL42, TBL421 and TBL422. A numeric id takes the other branch
            // and is incremented instead.
            if (tableId != null && intTableId == null && sheetList.length > 1 && i > 0) {
              sheetTableId = tableId + i;
            } else {
              sheetTableId = tableId;
            }
            log.debug("tableId:{} , sheetIndex : {}", tableId, i);
            output.append(generateOutput(info, sheetTableId, workbook, sheet, showHidden, formatCell, i));
            // inc tableId if needed
            if (intTableId != null)
              tableId = Integer.toString(++intTableId);
          }
        }
      }

      return output.toString();

    } catch (MacroExecutionException e) {
      // Rethrown as is, so sheet-not-found and similar messages reach the user unchanged. An
      // OutOfMemoryError is turned into a translated memory-limit message.
      throw e;
    } catch (OutOfMemoryError e) {
      log.error(e.getMessage());
      throw new MacroExecutionException(
          ScriptUtils.getText(i18nBean, i18nKey + ".memory.limitation.error", e.toString()));
    } finally {
      // get some memory info
      MemoryUsage heapUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
      long maxMemory = heapUsage.getMax() / (1024 * 1024);
      long usedMemory = heapUsage.getUsed() / (1024 * 1024);
      log.debug("Memory Use :" + usedMemory + "M/" + maxMemory + "M");

      // Runs on success and failure alike. The workbook is closed and the temp file removed, so
      // neither can be used after this method returns.
      if (workbook != null) {
        try {
          workbook.close();
        } catch (IOException e) {
          log.warn(e.getMessage(), e);
        }
      }
      macro.deleteTempFile();
    }
  }

  /**
   * Generate output for the sheet.
   *
   * @param info the info
   * @param tableId the table id
   * @param workbook the workbook
   * @param sheet the sheet
   * @param showHidden the show hidden
   * @param formatCell the format cell
   * @param sheetIndex the sheet indx
   * @return the string
   * @throws MacroExecutionException the macro execution exception
   */
  private String generateOutput(MacroInfo info, String tableId, Workbook workbook, Sheet sheet, boolean showHidden,
      boolean formatCell, int sheetIndex) throws MacroExecutionException {

    String wikiLineBreak = "\n ";
    StringBuilder builder = new StringBuilder();

    int lastColumnIndex, hiddenColumnCount, maxColumnCount = 0;
    // showHiddenColumns is a field that is forced to false further down, so it must be reset from
    // showHidden for every sheet before the column indices are worked out.
    showHiddenColumns = showHidden; // for each sheet, as it is set to false below
    maxColumnCount = getMaxColumnValue(sheet);
    // lastColumnIndex is 0-based while getMaxColumnValue returns a count. Cells up to column E
    // give 5 and an index of 4. An empty sheet gives -1 and a zero-length array.
    lastColumnIndex = getLastColumnIndex(sheet, showHidden, showHiddenColumns, ignoreTrailingBlankColumns, maxColumnCount); // lastColumnIndex is '0' based
    // create an array to align rows and type of each column (needed later to render the table)
    boolean[] isColumnHidden = new boolean[lastColumnIndex + 1];
    hiddenColumnCount = getHiddenColumnCount(sheet, lastColumnIndex, isColumnHidden, showHidden, showHiddenColumns, columnString);
    // From here maxColumnCount is the number of visible columns, e.g. indices 0..5 with 2 hidden
    // gives 4. Every rendered row is padded to this width.
    maxColumnCount = lastColumnIndex + 1 - hiddenColumnCount;
    getLastRowIndex(sheet, lastColumnIndex, isColumnHidden, showHidden, showHiddenColumns, ignoreTrailingBlankRows);

    // From here on, the render loop and the column attributes hide exactly the columns marked in
    // isColumnHidden.
    showHiddenColumns = false;

    String style;
    style = "";

    boolean allowExport = ScriptUtils.getBoolean("allowExport", false, info);
    String startTable, startRow, endRow, endTable, startColumn, endColumn, blank;

    if (html) {
      startTable = TableUtil.getStartTableHtml(allowExport, false);
      startRow = "<tr>";
      endRow = "</tr>\n";
      startColumn = "<th class=\"confluenceTh\" ";
      endColumn = "</th>";
      endTable = TableUtil.getEndTableHtml(allowExport, false,info.getContent(),tableId);
      blank = ">&nbsp;";
    } else {
      // the wikiLineBreak will be used to ensure that wiki tables get interpreted correctly.
      startTable = wikiLineBreak;
      endTable = " ";
      startRow = " " + wikiLineBreak;
      endRow = "||";
      startColumn = "||";
      endColumn = " ";
      blank = " ";
    }

    // Rows before the heading count use header markup (th or "||"). Once the first data row is
    // reached, the markup variables switch for good, so header rows must be the first rows the
    // iterator returns.
    int firstDataRowIndex = tableSorter.getHeading();

    builder.append(startTable);

    // rowIterator returns only rows that exist in the file, so absent rows produce no table row
    // and i counts existing rows only.
    Iterator<Row> rows = sheet.rowIterator();
    int i = 0;
    Row row;

    // fetch the maxRowsLimit value from Bandana
    String maxRowsLimit = (String) bandanaManager.getValue(new ConfluenceBandanaContext(),
        "org.ellaria.confluence.excel.maxRowsLimit");

    // The Bandana limit is a global string. A blank value means no limit, and a non-numeric value
    // makes Integer.valueOf throw. i counts every existing row, header and hidden rows included,
    // and the check runs after the row is written, so a limit of 100 lets 101 rows through before
    // the message and the break.
    while (rows.hasNext()) {

      row = (Row) rows.next();
      String cellContent = "";

      if (i >= firstDataRowIndex) {
        if (html) {
          startColumn = "<td class=\"confluenceTd\" ";
          endColumn = "</td>";
        } else {
          endRow = "|";
          startColumn = "|";
        }
      }

      int c = 0, shown = 0;
      boolean columnHidden;
      // don't output anything if row if hidden (or if show columns)

      if (showHidden || (!row.getZeroHeight())) {
        builder.append(startRow);
        for (c = 0; c < row.getLastCellNum() && c <= lastColumnIndex; c++) {
          // With CREATE_NULL_AS_BLANK, a gap inside a row yields a blank cell rather than null, so
          // columns stay aligned. The loop stops at the row's last cell or at lastColumnIndex,
          // whichever comes first, and a row with no cells (getLastCellNum -1) writes none.
          Cell cell = row.getCell(c, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK); // create null as blank.
          columnHidden = false;
          if (cell != null)
            if (!showHiddenColumns && isColumnHidden[c])
              columnHidden = true;

          // build cell
          if (cell != null && !columnHidden) {
            // shown also counts cells inside a merged region that write nothing, because the
            // top-left cell's rowspan and colspan already fill their places. The padding loop
            // below relies on this to keep every row the same width.
            shown++;
            // don't output row or column width if row hidden
            if (!showHidden && row.getZeroHeight())
              builder.append(startColumn).append(blank).append(endColumn);
            else {
              String hyperString = null;
              cellContent = getCellValueAsString(cell); // get value
              // A HYPERLINK formula is expected to format as "label|address". Text after the first
              // "|" becomes the link and text before it the shown label, which is also written
              // back into the in-memory cell. Without a "|" the address is empty and the whole
              // value stays as the label.
              if (cell.getCellType() == CellType.FORMULA && cell.getCellFormula() != null
                  && cell.getCellFormula().contains("HYPERLINK(")) {
                Hyperlink link = workbook.getCreationHelper().createHyperlink(HyperlinkType.URL);
                link.setAddress(StringUtils.substringAfter(cellContent, "|"));
                cell.setHyperlink(link);
                cellContent = StringUtils.substringBefore(cellContent, "|");
                cell.setCellValue(cellContent);
              }
              // hyperlinks are only used when enableHyperlinks is set
              if (enableHyperlinks) {
                Hyperlink link = cell.getHyperlink();
                // Addresses rejected by JxlSupport.isScriptUrl are not linked, but the cell text
                // is still shown.
                if (link != null && !JxlSupport.isScriptUrl(link.getAddress()))
                  hyperString = link.getAddress();
              }

              if (html) {
                // The cell text is handled for HTML according to anti-XSS mode before any anchor
                // is wrapped around it; the address is HTML-encoded separately.
                cellContent = ScriptUtils.handleHtmlValue(cellContent, isAntiXssMode);
                if (hyperString != null) {
                  cellContent = "<a href=\"" + HtmlUtil.htmlEncode(hyperString) + "\">" + cellContent + "</a>";
                }

                // render cell background colour or not.
                if (formatCell)
                  // append style to cell tag
                  style = htmlModifierForCellFormat(workbook, cell) + ">";
                else
                  style = ">";

              } else {

                if (escape)
                  // replaces any Wiki characters
                  cellContent = ScriptUtils.ensureWikiValue(cellContent);

                // Compares against the address without its last character. A cell whose text
                // already contains that prefix stays plain text instead of being wrapped in a
                // [text|address] link.
                if (hyperString != null) {
                  // if hyperString doesn't exist in cellContent , add it
                  if (cellContent.indexOf(hyperString.substring(0, hyperString.length() - 1)) < 0)
                    // build anchor for cellContent
                    cellContent = " [" + cellContent + "|" + hyperString + "] ";
                }

              }

              // Only the top-left cell of a merged region is written, carrying the spans; the
              // other covered cells write nothing. The lookup scans every merged region for each
              // cell.
              String rowAndColSpan = getRowAndColSpanForTable(cell, sheet);
              if (rowAndColSpan != null) {
                if (isTopLeftCellInMergedRegion(cell, sheet))
                  builder.append(startColumn).append(rowAndColSpan).append(style).append(cellContent)
                      .append(endColumn);
              } else
                builder.append(startColumn).append(style).append(cellContent).append(endColumn);
            }

          }
        } // for column
        // don't forget to handle missing columns
        for (c = shown; c < maxColumnCount; c++) { // add blank cells to this row
          // Pads rows that end early. With 6 visible columns and a row whose last cell is in
          // column D, 2 blank cells are added.
          builder.append(startColumn).append(blank).append(endColumn);
        }
        builder.append(endRow);

      } // hidden row

      // Check maxRowLimit is set or not and check, processed row count are exceeding the limit or not
      if (StringUtils.isNotBlank(maxRowsLimit) && i >= Integer.valueOf(maxRowsLimit)) {
        // The message depends on the output parameter; a value other than html or wiki appends
        // nothing.
        String outputType = info.getMacroParams().getString("output", "html");
        String maxlimitInfoMsg = "";
        if ("html".equals(outputType)) {
          maxlimitInfoMsg = ScriptUtils.getText(i18nBean, i18nKey + ".maximumrowlimit.information.html.message",
              String.valueOf(maxRowsLimit));
          // sheetIndex is the list position, so for every later sheet the message starts on a new
          // line.
          if (sheetIndex > 0)
            maxlimitInfoMsg = "<br/>" + maxlimitInfoMsg;
        } else if ("wiki".equals(outputType)) {
          maxlimitInfoMsg = ScriptUtils.getText(i18nBean, i18nKey + ".maximumrowlimit.information.wiki.message",
              String.valueOf(maxRowsLimit));
        }

        builder.append(maxlimitInfoMsg);

        break;
      }
      i++;
    } // for rows

    builder.append(endTable);

    // Render the generated wiki markup to html
    if (!html && !wikiUnrendered) {
      if (showWiki)
        builder.append("\n{noformat}\n" + builder.toString() + "\n{noformat}");

      String outputString = builder.toString();
      builder = new StringBuilder();
      builder.append(subRenderer.render(outputString, info.getConversionContext().getPageContext(),
          Constants.RENDER_MODE_WIKI));
    }

    // column attributes are a series of css like declarations.

    // Calculate column Attributes
    String columnAttributes = info.getMacroParams().getString("columnattributes", null);
    if (columnAttributes == null) {
      // build up an array of all the format data that the table sorter already captures.
      boolean formatColumn = ScriptUtils.getBoolean("formatcolumn", true, info);

      StringBuilder columnAttributesBuilder = new StringBuilder();
      // Column attributes come from column styles only when per-cell formatting is off; with
      // formatcell the cells already carry their own style.
      if (formatColumn && !formatCell) {
        for (int a = 1; a <= lastColumnIndex; a++) { // column attribute should start with '1'
          // dont generate column attributes for hidden columns
          if (showHiddenColumns || !isColumnHidden[a]) {
            columnAttributesBuilder.append(htmlModifierForCellFormat(workbook, sheet.getColumnStyle(a)));
            if (a != lastColumnIndex)
              columnAttributesBuilder.append(", "); // don't attach comma for last column as we don't want empty columnAttribute entry for
                                                    // last column.
          }
        }
      }

      columnAttributes = columnAttributesBuilder.toString();
    }

    // Calculate column Types
    // column types are a comma separated list of design type's (F, FF, D, S)
    String rawColumnTypes = info.getMacroParams().getString("columntypes", null);
    if (rawColumnTypes == null) {
      List<String> columnTypes = generateColumnTypes(sheet, lastColumnIndex, isColumnHidden, firstDataRowIndex, workbook);
      tableSorter.setColumnTypes(columnTypes);
      rawColumnTypes = ScriptUtils.toSeparatedString(columnTypes, ",");
    }

    // render macro instead if chosen to
    if (wikiUnrendered) {
      // The markup stays unrendered and is wrapped in a table-plus macro, e.g.
      // {table-plus:id=TBL42|heading=1|columnTypes=S,FF,D|columnAttributes=}, with the closing tag
      // on its own line.
      StringBuilder macroBuilder = new StringBuilder();

      macroBuilder.append("{table-plus:id=").append(tableId);
      macroBuilder.append("|heading=").append(tableSorter.getHeading());
      macroBuilder.append("|columnTypes=").append(rawColumnTypes);
      if (columnAttributes != null)
        macroBuilder.append("|columnAttributes=").append(columnAttributes);
      macroBuilder.append('}');

      // embed in the top
      builder.insert(0, macroBuilder.toString());
      builder.append("\n{table-plus}"); // close macro on its own line

      if (showWiki)
        builder.append(subRenderer.render("\n{noformat}\n" + builder.toString() + "\n{noformat}",
            info.getConversionContext().getPageContext(), Constants.RENDER_MODE_WIKI));

    } else {
      // Save the attributes the generated table already contains and re-attach them at the end
      int tableAt = builder.indexOf("<table");
      // Only the first "<table" is rebuilt. Its attributes, from after the tag name to the next
      // ">", are kept and the page and attachment data attributes are added. The table is then
      // re-emitted through getStandardTableHtml, followed by the rest of the markup and the sorter
      // scripts. Output without a table tag is left as it is.
      if (tableAt >= 0) {

        // we have possibly some attributes to save
        String otherTableAttributes;
        int endMark = builder.indexOf(">", tableAt);

        // chop from "<table" to ">"
        otherTableAttributes = builder.substring(tableAt + Constants.HTML_TABLE_START_LENGTH, endMark >= 0 ? endMark : builder.length());

        otherTableAttributes = otherTableAttributes
            + macro.getDataAttrForPageAndAttachmentId(info, file, url);

        String outputString = builder.toString();
        builder = new StringBuilder();
        builder.append(outputString.substring(0, tableAt));

        // Rendered wiki output gets the export start markup here, and the matching end markup is
        // inserted just after the first "</table>".
        if (!html) {
          builder.append(TableUtil.getStartTableHtml(allowExport, true));
          if (outputString.contains("</table>")) {
            StringBuilder tempBuilder = new StringBuilder();
            tempBuilder.append(outputString.substring(0,
                outputString.indexOf("</table>") + ("</table>").length()));
            tempBuilder.append(TableUtil.getEndTableHtml(allowExport, true,info.getContent(),tableId));
            tempBuilder.append(outputString.substring((outputString.indexOf("</table>") + ("</table>")
                .length()), outputString.length()));
            outputString = tempBuilder.toString();
          }
        }

        builder.append(ScriptUtils.getStandardTableHtml(info, tableId, otherTableAttributes));
        if (endMark < outputString.length())
          builder.append(appendRowColStyles(info, outputString, endMark));

        builder.append(tableSorter.getJavaScriptHtml(tableId) //
            + tableSorter.getJavaScriptForDateFunctions());
      }
    }

    log.debug("Processed sheet : {}", sheet.getSheetName());
    return builder.toString();
  }

  /**
   * Gets the last row index.
   *
   * @param sheet - the sheet
   * @param lastColumnIndex - the last column index
   * @param isColumnHidden - the is column hidden
   * @param showHidden - the show hidden
   * @param showHiddenColumns - the show hidden columns
   * @param ignoreTrailingBlankRows - the ignore trailing blank rows
   * @return the last row index
   */

  private int getLastRowIndex(Sheet sheet, int lastColumnIndex, boolean[] isColumnHidden, boolean showHidden,
      boolean showHiddenColumns, boolean ignoreTrailingBlankRows) {
    int lastRowIndex = sheet.getPhysicalNumberOfRows() - 1; // check for blank rows at the end

    // don't ignore trailing blank rows unless asked to !
    if (ignoreTrailingBlankRows) {
      Row row;
      Cell cell;
      boolean isBlank = true;
      int a = lastRowIndex;
      while (a >= 0 && isBlank) {
        row = sheet.getRow(a);
        if (row != null && (showHidden || !row.getZeroHeight())) {
          for (int b = 0; b < row.getLastCellNum() - 1 && b <= lastColumnIndex && isBlank; b++) {
            if (showHiddenColumns || !isColumnHidden[b]) {
              cell = row.getCell(b);
              if (cell != null && cell.getCellType() != CellType.BLANK)
                isBlank = false;
              else
                isBlank = true;
            }
          }
        } // else if row is hidden then we are fine
        if (isBlank)
          lastRowIndex--;
        a--;
      } // while rows
    } // trailing blank rows

    return lastRowIndex;
  }

  /**
   * Gets the last column index.
   *
   * @param sheet the sheet
   * @param showHidden - the show hidden
   * @param showHiddenColumns - the show hidden columns
   * @param ignoreTrailingBlankColumns - whether to ignore trailing blank columns
   * @param maxColumns - the max columns
   * @return the last column index
   */

  private int getLastColumnIndex(Sheet sheet, boolean showHidden, boolean showHiddenColumns, boolean ignoreTrailingBlankColumns,
      int maxColumns) {

    // Scans columns right to left and stops at the first one where any shown row has a cell that
    // is neither BLANK nor ERROR. A hidden column that is not shown counts as blank, so trailing
    // hidden columns are trimmed too. With maxColumns 6 and E and F empty, the result is 3.
    // Without ignoreTrailingBlankColumns the result is always maxColumns - 1.
    Cell cell;
    boolean isBlank = true;
    int lastColumnIndex = maxColumns - 1;
    if (ignoreTrailingBlankColumns) { // only run this if told to ignore blank columns
      Row row;
      for (int a = lastColumnIndex; a >= 0 && isBlank; a--) {
        // don't consider hidden columns if hidden
        if (showHiddenColumns || !sheet.isColumnHidden(a)) {
          Iterator<Row> iterator = sheet.iterator();
          while (iterator.hasNext() && isBlank) {
            row = (Row) iterator.next();
            if (row != null) {
              // dont consider column if that row is hidden
              if (showHidden || (!row.getZeroHeight())) {
                cell = row.getCell(a);
                if (cell != null && cell.getCellType() != CellType.BLANK && cell.getCellType() != CellType.ERROR)
                  // ERROR cells are treated as blank
                  isBlank = false;
                else
                  isBlank = true;
              }
            }
          }
        }
        if (isBlank)
          lastColumnIndex--;
      }
    } // trailing blank columns

    return lastColumnIndex;
  }

  /**
   * Gets the cell value as string.
   * 
   * @param cell the cell
   * @return the cell value as string
   * @throws MacroExecutionException the macro execution exception
   */
  private String getCellValueAsString(Cell cell) throws MacroExecutionException {
    String value = "";

    // DataFormatter gives the text Excel would display, using the cell's number format; formula
    // cells are formatted from their evaluated result.
    DataFormatter objDefaultFormat = new DataFormatter();

    try {
      if (cell != null) {
        // Replace built-in function 359 with the plugin's implementation before evaluating,
        // so that evaluation of such cells does not throw a NotImplementedException.
        BuiltinFunctionsOverloader.replaceBuiltinFunction(359, BuiltinFunctionsOverloader.getFunction());
        formulaEval.setIgnoreMissingWorkbooks(true);
        formulaEval.evaluate(cell);
        value = objDefaultFormat.formatCellValue(cell, formulaEval);
      }
    } catch (NotImplementedException nie) {
      log.warn(" NotImplementedException while parsing cell: " + nie.getMessage());
      // A function POI cannot evaluate shows as "#N/A" instead of failing the whole table.
      value = ErrorEval.NA.getErrorString();
    }
    return value;
  }

  /**
   * Generate column types for the sheet.
   *
   * @param sheet the sheet
   * @param workbook - the workbook
   * @param firstDataRowIndex the first data row index
   * @param lastColumnIndex - the last column index
   * @param isColumnHidden - the is column hidden
   * @return the list
   */
  protected List<String> generateColumnTypes(Sheet sheet, int lastColumnIndex, boolean[] isColumnHidden, int firstDataRowIndex,
      Workbook workbook) {
    // Types follow the table sorter codes. Numbers are FF, date-formatted numbers D, booleans F
    // and text S. Formulas are F when they evaluate to a number and S otherwise, and blank, error
    // and other cells fall back to S. Hidden columns get no entry, so the list lines up with the
    // visible columns only.
    List<String> columnTypes = new ArrayList<String>();

    Iterator<Row> rows = sheet.rowIterator();
    Row row = null;
    // If all the values in the list stay empty, keep looking at further rows
    List<String> numberOfNonBlankColumns = Arrays.asList(new String[lastColumnIndex + 1]);
    boolean allEmpty = false;
    int totalNumberOfRows = sheet.getPhysicalNumberOfRows();
    while (rows.hasNext()) {
      // With a heading of 1, the first pass reads rows 0 and 1, so types come from the second
      // existing row, the first data row.
      if (firstDataRowIndex < totalNumberOfRows) {
        // skip to the first data row
        for (int i = 0; i <= firstDataRowIndex; i++)
          row = rows.next();
      } else
        row = rows.next();
      for (int column = 0; column <= lastColumnIndex; column++) {
        // only consider column in table types if not hidden (as all hidden column types might be text)
        if (!isColumnHidden[column]) {
          String columnType = "";
          Cell cell = row.getCell(column);
          if (cell != null)
            switch (cell.getCellType()) {
              // when referring to number rather separate for FF
              case NUMERIC:
                columnType = "FF";
                // handle dates ..
                if (DateUtil.isCellDateFormatted(cell)) {
                  columnType = "D";
                }
                break;
              case BOOLEAN:
                columnType = "F";
                break;
              case STRING:
                columnType = "S";
                break;
              case FORMULA:
                try {
                  // Each formula cell gets a fresh evaluator from formulaEvaluation rather than
                  // the shared formulaEval.
                  CellValue objCellValue = formulaEvaluation(cell, workbook);
                  if (objCellValue.getCellType() == CellType.NUMERIC)
                    columnType = "F";
                  else
                    columnType = "S";
                } catch (NotImplementedException nie) {
                  log.warn(" NotImplementedException while parsing cell: " + nie.getMessage());
                  columnType = "S";
                }
                break;
              case BLANK:
                break;
              case ERROR:
                break;
              default:
                break;
            }
          // default to string type
          if (columnType.equals(""))
            columnType = "S";
          columnTypes.add(columnType);
          if (StringUtils.isBlank(numberOfNonBlankColumns.get(column)))
            numberOfNonBlankColumns.set(column, columnType);
          allEmpty = numberOfNonBlankColumns.stream().allMatch(list -> list == null || list.isEmpty());
        }
      } // for column
      // stop unless all list items are null/empty
      if (!allEmpty)
        break;
    }

    return columnTypes;
  }

  /**
   * Gets the hidden column count.
   *
   * @param sheet the sheet
   * @param lastColumnIndex - the last column index
   * @param isColumnHidden - the is column hidden
   * @param showHidden - the show hidden
   * @param showHiddenColumns - the show hidden columns
   * @param columnString - the column string
   * @return the hidden column count
   */

  protected int getHiddenColumnCount(Sheet sheet, int lastColumnIndex, boolean[] isColumnHidden, boolean showHidden,
      boolean showHiddenColumns, String columnString) {
    int hiddenColumnCount = 0;
    // An empty column string keeps the sheet's own hidden flags, which are ignored when
    // showHiddenColumns is set. Otherwise the string is a list of 1-based column numbers: every
    // column starts hidden and each listed one is shown. "1,3" with lastColumnIndex 3 shows
    // columns 0 and 2 and returns 2.
    if (columnString.equals("")) { // if not empty then only render columns we want
      // mark and count the hidden columns of the sheet
      for (int column = 0; column <= lastColumnIndex; column++) {
        if ((!showHiddenColumns && sheet.isColumnHidden(column))) {
          hiddenColumnCount++;
          isColumnHidden[column] = true;
        } else
          isColumnHidden[column] = false;
      }
    } else { // assume column items are a csv list
      String[] columnList = columnString.split(",");
      hiddenColumnCount = lastColumnIndex + 1;
      for (int a = 0; a <= lastColumnIndex; a++)
        isColumnHidden[a] = true;

      for (int a = 0; a < columnList.length; a++) {
        int location;
        try {
          // Entries are parsed without trimming. Anything that does not parse, or lies outside
          // 1..lastColumnIndex+1, is ignored.
          location = Integer.parseInt(columnList[a]) - 1;
        } catch (NumberFormatException nfe) {
          location = -1;
        }
        if (location >= 0 && location <= lastColumnIndex) {
          isColumnHidden[location] = false;
          hiddenColumnCount--;
        }
      }

    }
    return hiddenColumnCount;
  }

  // === UTILITY FUNCTIONS

  /**
   * Html modifier for cell format.
   *
   * @param workbook the wb
   * @param cell the cell
   * @return the string
   */
  protected static String htmlModifierForCellFormat(Workbook workbook, Cell cell) {
    // Builds an inline style such as style="background:#FFFFFF; color:#000000; font-family:Arial;
    // font-size:11pt; font-weight:normal;". The font name is HTML-encoded because it sits inside
    // the attribute. Any exception inside the try leaves the style empty; the font lookup before
    // it is outside that catch.
    String style = "";
    CellStyle cs = cell.getCellStyle();
    Font font = workbook.getFontAt(cs.getFontIndex());

    try {

      if (cs != null)
        style = " style=\"background:"
            + getBackgroundColor(workbook, cell.getCellStyle())
            + "; color:"
            + getFontColor(font.getColor())
            + "; font-family:"
            + HtmlUtil.htmlEncode(font.getFontName())
            + "; font-size:"
            + font.getFontHeightInPoints()
            + "pt"
            + (font.getItalic() ? "; font-style: italic" : "")
            + "; "
            + "font-weight:"
            + (font.getBold() ? "bold" : "normal")
            + ";" + "\"";
    } catch (Exception e) {
    }
    return style;
  }

  /**
   * Html modifier for cell format.
   *
   * @param workbook the wb
   * @param cs the cell style
   * @return the string
   */
  protected static String htmlModifierForCellFormat(Workbook workbook, CellStyle cs) {
    // Column styles carry only the background colour, and an exception leaves the style empty.
    String style = "";

    try {

      if (cs != null)
        style = " style=\"" + "background:" + getBackgroundColor(workbook, cs) + ";" + "\""

        ;
    } catch (Exception e) {

    }
    return style;
  }

  /**
   * Gets the max column count.
   * 
   * @param sheet the sheet
   * @return the max column count, empty cells before a row's last cell included
   */
  public static int getMaxColumnValue(Sheet sheet) {
    // getLastCellNum is one past the last cell index and -1 for a row without cells, so the result
    // is a column count. A row with cells A to D gives 4, and a sheet without rows gives 0.
    Row currentRow = null;
    Iterator<Row> rowstemp = sheet.rowIterator();
    int tempColValue1 = 0;
    int tempColValue2 = 0;
    while (rowstemp.hasNext()) {
      currentRow = (Row) rowstemp.next();
      tempColValue1 = currentRow.getLastCellNum();
      if (tempColValue1 > tempColValue2) {
        tempColValue2 = tempColValue1;
      }
    }
    return tempColValue2;
  }

  private static CellValue formulaEvaluation(Cell cell, Workbook wb) {
    // A new evaluator is made on every call, with references to other workbooks read from cached
    // values as in createPOIWorkbook.
    FormulaEvaluator formulaEval = wb.getCreationHelper().createFormulaEvaluator();
    formulaEval.setIgnoreMissingWorkbooks(true);
    return formulaEval.evaluate(cell);
  }

  /**
   * Gets the background colour of the cell
   *
   * @param wb the workbook
   * @param cs the cell style
   * @return the background color
   */
  public static String getBackgroundColor(Workbook wb, CellStyle cs) {
    // Only the fill foreground colour is read, the colour a solid fill shows. XLSX colours come as
    // signed RGB bytes with the tint applied where possible, and XLS colours come from the palette
    // triplet. No colour, automatic, or any other Color type gives white.
    Color color = cs.getFillForegroundColorColor();
    short[] colorValue = null;
    if (color != null && color instanceof XSSFColor) {
      XSSFColor bg = (XSSFColor) color;
      byte[] bytes = bg.getRGBWithTint();
      // This is where auto colors will be null - stock formatted cells with nothing
      // applied.
      if (bytes == null) {
        bytes = bg.getRGB();
      }
      /*
       * If a tint is set and the RGB value is black, the tint is applied separately
       * to get the RGB value.
       */
      final double tint = bg.getTint();
      // Only a tinted pure black takes this path, and correctRGB changes it only for a negative
      // tint.
      if (tint != 0 && bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0) {
        bytes = correctRGB(bytes, tint);
      }

      // Java bytes are signed, so each is masked back to 0..255 before hex formatting; (byte)0xBF
      // is -65 and becomes 191.
      return "#"
          + toBrowserHexValue(byteToUnsignedByte(bytes[0]), byteToUnsignedByte(bytes[1]), byteToUnsignedByte(bytes[2]));

    } else if (color != null && color instanceof HSSFColor) {
      if (((HSSFColor) color).getIndex() == HSSFColor.HSSFColorPredefined.AUTOMATIC.getIndex()) {
        return "#FFFFFF";
      }

      colorValue = ((HSSFColor) color).getTriplet();
      return "#" + toBrowserHexValue(colorValue[0], colorValue[1], colorValue[2]);

    }
    return "#FFFFFF";
  }

  private static int byteToUnsignedByte(byte bytes) {
    return 0xFF & bytes;
  }

  /**
   * Gets the Font colour of the cell
   *
   * @param fontColor the font color index
   * @return the Font color
   */
  public static String getFontColor(short fontColor) {
    // The index is resolved against the default palette of a new, empty HSSFWorkbook rather than
    // the font's own workbook, so custom palette entries are not seen. Automatic or unknown
    // indices give black, and a new workbook is created on every call.
    short[] colorTriplets = null;
    HSSFWorkbook wb = new HSSFWorkbook();
    HSSFPalette customPalette = wb.getCustomPalette();
    if (fontColor == (HSSFColor.HSSFColorPredefined.AUTOMATIC.getIndex())) {
      return "#000000";
    }
    HSSFColor hssfColor = customPalette.getColor(fontColor);
    if (hssfColor != null) {
      colorTriplets = hssfColor.getTriplet();
      return "#" + toBrowserHexValue(colorTriplets[0], colorTriplets[1], colorTriplets[2]);
    } else {
      return "#000000";
    }
  }

  /**
   * Applies the tint to a colour that comes out as 000000 (black), as POI does not apply it there.
   *
   * @param rgb
   * @param tint
   * @return
   */
  private static byte[] correctRGB(byte[] rgb, double tint) {
    // The array is changed in place and returned.
    if (rgb[0] == 0 && rgb[1] == 0 && rgb[2] == 0)
      for (int a = 0; a < rgb.length; a++)
        rgb[a] = applyTintforBlack(rgb[a] & 0xFF, tint);
    return rgb;
  }

  private static byte applyTintforBlack(int color, double tint) {
    // Only a zero component with a negative tint changes, to 255 + 255 * tint, truncated. Tint
    // -0.25 gives 191.25, so 191 (0xBF), and tint -0.5 gives 127. Positive tints leave black
    // unchanged.
    final int HLSMAX = 255;
    int colorValue;
    colorValue = (tint < 0 && color == 0) ? (int) (HLSMAX + (HLSMAX * tint)) : color;
    return (byte) colorValue;
  }

  public String getRowAndColSpanForTable(Cell cell, Sheet sheet) {

    // The first merged region containing the cell decides. B2:C4 gives rowspan="3" colspan="2",
    // and a cell outside every region gives null, so the caller writes it without spans.
    String rowAndColspan = null;
    for (final CellRangeAddress mergedRegion : sheet.getMergedRegions()) {
      if (mergedRegion.isInRange(cell)) {

        int rowspan = (mergedRegion.getLastRow() - mergedRegion.getFirstRow()) > 0
            ? ((mergedRegion.getLastRow() - mergedRegion.getFirstRow()) + 1)
            : 1;

        int colspan = (mergedRegion.getLastColumn() - mergedRegion.getFirstColumn()) > 0
            ? ((mergedRegion.getLastColumn() - mergedRegion.getFirstColumn()) + 1)
            : 1;

        rowAndColspan = "rowspan=\"" + rowspan + "\" colspan=\"" + colspan + "\"";
        return rowAndColspan;
      }
    }
    return rowAndColspan;
  }

  public boolean isTopLeftCellInMergedRegion(Cell cell, Sheet sheet) {
    for (final CellRangeAddress mergedRegion : sheet.getMergedRegions()) {
      if (mergedRegion.isInRange(cell)) {
        // True only for the first row and first column of a region containing the cell.
        if (mergedRegion.getFirstRow() == cell.getRowIndex()
            && mergedRegion.getFirstColumn() == cell.getColumnIndex()) {
          return true;
        }
      }
    }
    return false;
  }
}
