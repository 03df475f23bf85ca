/*
 * Static helpers for a spreadsheet-rendering macro. They evaluate a single formula in an in-memory
 * workbook, read an on/off flag from Bandana global settings, and turn raw macro parameters into
 * an ExcelParamBean with defaults. They also move connection profiles between the ProfileBean form
 * and the stored ProfileEntity form. beanToProfileEntity is the write path and encrypts secrets
 * with EncryptDecryptHelper; profileEntityToBean and getProfileBeansFromEntities are the read path
 * and decrypt only the access token. The private helpers under buildExcelParamBean work out the
 * file source and extension from the same parameter map.
 */
package org.ellaria.confluence.excel.util;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.eval.BuiltinFunctionsOverloader;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.excel.ao.entity.ProfileEntity;
import org.ellaria.confluence.excel.bean.ExcelParamBean;
import org.ellaria.confluence.excel.bean.ProfileAnalyticsBean;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;
import org.ellaria.confluence.tablesorter.TableSorter;

public class ExcelUtils {

    protected static final Logger log = LoggerFactory.getLogger(ExcelUtils.class);

    private ExcelUtils() {} // ensure class cannot be instantiated

    /**
     * Evaluates the formula text in a cell of a new HSSF workbook and returns the cell's displayed
     * value. Anything thrown along the way is caught, only its message is logged, and the original
     * input is returned unchanged. For example, a formula that fails to parse gives back the
     * argument itself.
     */
    public static String evaluateHyperlinkFunction(String input) {

        Workbook workbook = new HSSFWorkbook();
        DataFormatter objDefaultFormat = new DataFormatter();

        try {

            FormulaEvaluator fromulaEvalutor = workbook.getCreationHelper().createFormulaEvaluator();

            Sheet sheet = workbook.createSheet();

            // The formula goes into the first cell of a fresh sheet, and the evaluator created
            // from the same workbook is used both to evaluate and to format it.
            Cell cell = sheet.createRow(0).createCell(0);
            cell.setCellFormula(input);

            // Built-in function index 359 is replaced with the function supplied by
            // BuiltinFunctionsOverloader on every call, ahead of evaluate, so the cell is computed
            // with that replacement in place.
            BuiltinFunctionsOverloader.replaceBuiltinFunction(359, BuiltinFunctionsOverloader.getFunction());
            fromulaEvalutor.evaluate(cell);

            // DataFormatter uses the evaluator to render the formula result as text, and that text
            // overwrites input as the value to return.
            input = objDefaultFormat.formatCellValue(cell, fromulaEvalutor);

        }
        catch (Throwable e) {

            log.error(e.getMessage());

        }
        finally {
            // The workbook is closed whether evaluation worked or not, and a failure to close is
            // swallowed so it cannot replace the result.
            try {
                workbook.close();
            }
            catch (Exception ex) {
            }
        }
        return input;
    }

    /**
     * Builds a TableSorter from the macro's table parameters. The page builder service is set
     * first, then populateFromStandardParameters reads the map, and any MacroExecutionException it
     * raises goes straight to the caller.
     */
    public static TableSorter setupTableSorter(Map<String, String> tableProperties, PageBuilderService pageBuilderService) throws MacroExecutionException {

        TableSorter tableSorter = new TableSorter();
        tableSorter.setPageBuilderService(pageBuilderService);
        tableSorter.populateFromStandardParameters(tableProperties);

        return tableSorter;
    }

    /**
     * Reads a string setting from the global Bandana context and maps it to a boolean. "on" in any
     * case gives true, any other non-blank text gives false, and a missing, blank or unreadable
     * value falls back to defaultValue. For example "ON" yields true and "true" yields false.
     */
    public static boolean getConfigValue(BandanaManager bandanaManager, String bandanaKey, Boolean defaultValue) {

        String configValue = "";

        try {

            // The cast sits inside the try, so a stored value that is not a String is logged like
            // a lookup failure and leaves configValue empty.
            configValue = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), bandanaKey);

        } catch (Exception e) {

            log.error("Unable to retrieve previous config settings.", e);
        }

        if (StringUtils.isBlank(configValue)) {

            return defaultValue;
        }

        return configValue.equalsIgnoreCase("on");
    }

    /**
     * Copies macro parameters into a new ExcelParamBean, filling defaults for absent keys; a null
     * map returns the bean untouched. Boolean options use Boolean.parseBoolean, so any present
     * value other than "true" in any case becomes false, even where the default is true. For
     * example, formatColumn absent gives true and formatColumn=yes gives false.
     */
    public static ExcelParamBean buildExcelParamBean(Map<String, String> params) {

        log.debug("building excel param bean");

        ExcelParamBean excelParamBean = new ExcelParamBean();

        if (params != null) {

            /**
             *     Output Parameter
             *
             *     output=[html]
             *
             */
            excelParamBean.setOutputFormat(StringUtils.isNotBlank(params.get("output")) ? params.get("output") : "html");

            /**
             *     File and User Parameters
             *
             *     user, password, timeout
             */
            excelParamBean.setFile(getFileParamType(params));
            // File type and extension both come from the same map; the helpers below set the
            // precedence between url, filename and name.
            excelParamBean.setFileExtension(getFileExtensionType(params));


            // url, user and password are kept only as presence flags: the bean learns whether each
            // is non-blank, never the value itself.
            excelParamBean.setUrl(StringUtils.isNotBlank(params.get("url")));
            excelParamBean.setUser(StringUtils.isNotBlank(params.get("user")));
            excelParamBean.setPassword(StringUtils.isNotBlank(params.get("password")));

            excelParamBean.setTimeout(params.get("timeout"));
            excelParamBean.setSheets(params.get("sheets"));


            /**
             *     System Parameters
             *
             *     encoding, language, country
             */

            excelParamBean.setEncoding(params.get("encoding"));
            excelParamBean.setLanguage(params.get("language"));
            excelParamBean.setCountry(params.get("country"));

            excelParamBean.setColumnUsed(StringUtils.isNotBlank(params.get("columns")));
            // Unlike output, the heading, highlightColor, class and processOption defaults test
            // only for null. An empty string is therefore kept as given rather than replaced by
            // the default.
            excelParamBean.setHeading(params.get("heading") != null ? params.get("heading") : "1");
            excelParamBean.setShowHidden(params.get("showHidden") != null ? Boolean.parseBoolean(params.get("showHidden")) : false);
            excelParamBean.setShowSheetName(params.get("showSheetName") != null ? Boolean.parseBoolean(params.get("showSheetName")) : false);
            excelParamBean.setFormatCell(params.get("formatCell") != null ? Boolean.parseBoolean(params.get("formatCell")) : false);
            excelParamBean.setFormatColumn(params.get("formatColumn") != null ? Boolean.parseBoolean(params.get("formatColumn")) : true);
            excelParamBean.setShowWiki(params.get("showWiki") != null ? Boolean.parseBoolean(params.get("showWiki")) : false);
            excelParamBean.setEscape(params.get("escape") != null ? Boolean.parseBoolean(params.get("escape")) : false);
            excelParamBean.setHyperlinks(params.get("hyperlinks") != null ? Boolean.parseBoolean(params.get("hyperlinks")) : true);

            excelParamBean.setIgnoreTrailingBlankRows(params.get("ignoreTrailingBlankRows") != null ? Boolean.parseBoolean(params.get("ignoreTrailingBlankRows")) : true);
            excelParamBean.setIgnoreTrailingBlankColumns(params.get("ignoreTrailingBlankColumns") != null ? Boolean.parseBoolean(params.get("ignoreTrailingBlankColumns")) : true);

            excelParamBean.setEnableSorting(params.get("enableSorting") != null ? Boolean.parseBoolean(params.get("enableSorting")) : true);
            excelParamBean.setEnableHighlighting(params.get("enableHighlighting") != null ? Boolean.parseBoolean(params.get("enableHighlighting")) : true);
            excelParamBean.setEnableHeadingAttributes(params.get("enableHeadingAttributes") != null ? Boolean.parseBoolean(params.get("enableHeadingAttributes")) : true);

            excelParamBean.setAutoNumber(params.get("autoNumber") != null ? Boolean.parseBoolean(params.get("autoNumber")) : false);
            excelParamBean.setAutoTotal(params.get("autoTotal") != null ? Boolean.parseBoolean(params.get("autoTotal")) : false);

            excelParamBean.setAllowExport(params.get("allowExport") != null ? Boolean.parseBoolean(params.get("allowExport")) : false);
            excelParamBean.setAutoNumberSort(params.get("autoNumberSort") != null ? Boolean.parseBoolean(params.get("autoNumberSort")) : false);
            excelParamBean.setSortDescending(params.get("sortDescending") != null ? Boolean.parseBoolean(params.get("sortDescending")) : false);
            excelParamBean.setSortIcon(params.get("sortIcon") != null ? Boolean.parseBoolean(params.get("sortIcon")) : false);

            excelParamBean.setSortColumn(params.get("sortColumn"));
            excelParamBean.setSortTip(params.get("sortTip"));

            excelParamBean.setColumnTypes(params.get("columnTypes"));
            excelParamBean.setColumnCalculations(params.get("columnCalculations"));
            excelParamBean.setRowStyles(params.get("rowStyles"));
            excelParamBean.setRetainRowStyleOrder(params.get("retainRowStyleOrder") != null ? Boolean.parseBoolean(params.get("retainRowStyleOrder")) : true);

            excelParamBean.setColumnStyles(params.get("columnStyles"));
            excelParamBean.setColumnAttributes(params.get("columnAttributes"));
            excelParamBean.setHighlightColor(params.get("highlightColor") != null ? params.get("highlightColor") : "lightgoldenrodyellow");

            excelParamBean.setId(params.get("id"));
            excelParamBean.setStyleClass(params.get("class") != null ? params.get("class") : "@default");
            excelParamBean.setStyle(params.get("style"));
            excelParamBean.setWidth(params.get("width"));
            excelParamBean.setBorder(params.get("border"));

            excelParamBean.setDisableAntiXss(params.get("disableAntiXss") != null ? Boolean.parseBoolean(params.get("disableAntiXss")) : false);

            excelParamBean.setProcessOption(params.get("processOption") != null ? params.get("processOption") : "Default");

        }

        return excelParamBean;

    }

    /**
     * Chooses which parameter decides the extension, in priority order: url, then filename, then
     * the attachment name. Returns null for an empty map or when all three are blank. For example,
     * url "x/report.xlsx" with filename "old.xls" gives "xlsx" from the url.
     */
    private static String getFileExtensionType(Map<String, String> params) {

        if (!params.isEmpty()) {

            String attachmentName = params.get("name");
            String fileName = params.get("filename");
            String url = params.get("url");

            if (StringUtils.isNotBlank(url)) {

                return getFileExtension(url);
            }
            else if (StringUtils.isNotBlank(fileName)) {

                return getFileExtension(fileName);
            }
            else if (StringUtils.isNotBlank(attachmentName)) {

                return getFileExtension(attachmentName);
            }
        }

        return null;
    }

    /**
     * Any text containing ".xlsx" anywhere maps to "xlsx" and everything else maps to "xls". So
     * "book.xlsx" gives "xlsx", while "book.xlsm" gives "xls".
     */
    private static String getFileExtension(String file) {

        return file.contains(".xlsx") ? "xlsx" : "xls";
    }

    /**
     * Classifies where the file comes from, but only when url is absent or blank. Name plus page
     * plus space gives "space-page-attachment", name plus page gives "page-attachment", and name
     * alone gives "attachment". No name gives "filename" whether or not a filename key exists. An
     * empty map or a non-blank url yields null.
     */
    private static String getFileParamType(Map<String, String> params) {

        String fileParamType = null;

        if (!params.isEmpty() && StringUtils.isBlank(params.get("url"))) {

            if(StringUtils.isNotBlank(params.get("name"))) {
                if(StringUtils.isNotBlank(params.get("page"))) {

                    fileParamType = StringUtils.isNotBlank(params.get("space")) ? "space-page-attachment" : "page-attachment";
                }

                else {

                    fileParamType = "attachment";
                }
            }
            else {

                fileParamType = "filename";
            }
        }

        return fileParamType;
    }

    /**
     * Copies profile fields from the bean into the entity and returns that same entity. With
     * create true, only non-blank fields are copied, so blanks keep the entity's current values,
     * and a blank profile name aborts with MacroExecutionException. With create false, every field
     * is written as given, blanks included, and the name check never fails.
     */
    public static ProfileEntity beanToProfileEntity(ProfileBean srcProfile, ProfileEntity destProfile, boolean create) throws Exception {

        if(shouldUpdate(srcProfile.getProfileName(), create)) {

            destProfile.setProfileName(srcProfile.getProfileName());
        }
        else {
            throw new MacroExecutionException("PROFILE_NAME cannot be null");
        }

        if(shouldUpdate(srcProfile.getUrl(), create)) {

            destProfile.setUrl(srcProfile.getUrl());
        }

        if(shouldUpdate(srcProfile.getProfileType(), create)) {

            destProfile.setProfileType(srcProfile.getProfileType());
        }

        if(shouldUpdate(srcProfile.getUser(), create)) {

            destProfile.setUser(srcProfile.getUser());
        }

        // Password and access token are encrypted with EncryptDecryptHelper.encryptText before
        // storage; whenever shouldUpdate passes, the source value is handed to encryptText as is.
        if(shouldUpdate(srcProfile.getPassword(), create)) {

            destProfile.setPassword(EncryptDecryptHelper.encryptText(srcProfile.getPassword()));
        }

        if(shouldUpdate(srcProfile.getAccessToken(), create)) {

            destProfile.setAccessToken(EncryptDecryptHelper.encryptText(srcProfile.getAccessToken()));
        }

        if(shouldUpdate(srcProfile.getUrlParams(), create)) {

            destProfile.setUrlParams(srcProfile.getUrlParams());
        }

        if(shouldUpdate(srcProfile.getHeaderParams(), create)) {

            destProfile.setHeaderParams(srcProfile.getHeaderParams());
        }

        return destProfile;
    }

    /**
     * Decides for beanToProfileEntity whether a field is copied. In create mode a field is copied
     * only if it is non-blank; outside create mode the answer is always true.
     */
    private static boolean shouldUpdate(String value, boolean create) {

        if(create) {

            return !StringUtils.isBlank(value);
        }

        return true;
    }

    /**
     * Copies an entity field by field into a new bean with no decryption, so password and access
     * token stay in the form they have in the entity.
     */
    public static ProfileBean macroProfileEntityToBean(ProfileEntity profileEntity) throws Exception {

        ProfileBean profileBean = new ProfileBean();

        profileBean.setID(profileEntity.getID());
        profileBean.setProfileName(profileEntity.getProfileName());
        profileBean.setUrl(profileEntity.getUrl());
        profileBean.setProfileType(profileEntity.getProfileType());
        profileBean.setUser(profileEntity.getUser());
        profileBean.setPassword(profileEntity.getPassword());
        profileBean.setAccessToken(profileEntity.getAccessToken());
        profileBean.setUrlParams(profileEntity.getUrlParams());
        profileBean.setUrl(profileEntity.getUrl());
        profileBean.setHeaderParams(profileEntity.getHeaderParams());

        return profileBean;
    }

    /**
     * Converts each entity with profileEntityToBean, keeping list order. A null list yields an
     * empty list, and an exception from any conversion propagates and discards the partial list.
     */
    public static ArrayList<ProfileBean> getProfileBeansFromEntities(List<ProfileEntity> profileEntities) throws Exception {

        ArrayList<ProfileBean> templateList = new ArrayList<ProfileBean>();

        if (profileEntities != null) {
            for (ProfileEntity profileEntity : profileEntities) {

                ProfileBean template = profileEntityToBean(profileEntity);
                templateList.add(template);
            }
        }

        return templateList;
    }

    /**
     * Works like macroProfileEntityToBean, except that the access token is decrypted when present;
     * the password is copied as stored.
     */
    public static ProfileBean profileEntityToBean(ProfileEntity profileEntity) throws Exception {

        ProfileBean profileBean = new ProfileBean();

        profileBean.setID(profileEntity.getID());
        profileBean.setProfileName(profileEntity.getProfileName());
        profileBean.setUrl(profileEntity.getUrl());
        profileBean.setProfileType(profileEntity.getProfileType());
        profileBean.setUser(profileEntity.getUser());

        // Decryption runs only for a non-blank token and takes the profile name as its second
        // argument. A blank token leaves the bean's accessToken unset.
        if(StringUtils.isNotBlank(profileEntity.getAccessToken())) {

            profileBean.setAccessToken(EncryptDecryptHelper.getDecryptedString(profileEntity.getAccessToken(), profileEntity.getProfileName()));
        }
        profileBean.setPassword(profileEntity.getPassword());
        profileBean.setUrlParams(profileEntity.getUrlParams());
        profileBean.setUrl(profileEntity.getUrl());
        profileBean.setHeaderParams(profileEntity.getHeaderParams());

        return profileBean;
    }

    /**
     * Builds an analytics summary that records which sensitive fields are present, not their
     * values; only the profile type is copied as text.
     */
    public static ProfileAnalyticsBean updateSensitiveProfileParams(ProfileBean profileBean) {

        ProfileAnalyticsBean profileAnalyticsBean = new ProfileAnalyticsBean();

        profileAnalyticsBean.setProfileType(profileBean.getProfileType());
        profileAnalyticsBean.setUser(StringUtils.isNotBlank(profileBean.getUser()));
        profileAnalyticsBean.setPassword(StringUtils.isNotBlank(profileBean.getPassword()));
        profileAnalyticsBean.setUrl(StringUtils.isNotBlank(profileBean.getUrl()));
        profileAnalyticsBean.setAccessToken(StringUtils.isNotBlank(profileBean.getAccessToken()));
        profileAnalyticsBean.setUrlParams(StringUtils.isNotBlank(profileBean.getUrlParams()));
        profileAnalyticsBean.setHeaderParams(StringUtils.isNotBlank(profileBean.getHeaderParams()));

        // StringUtils.contains is a literal, null-safe substring test, so null parameters give
        // false and "$username" also counts as "$user". For example, urlParams
        // "t=$accessToken&u=$user" sets accessTokenInUrlParams and userInUrlParams to true and
        // passwordInUrlParams to false.
        profileAnalyticsBean.setUserInUrlParams(StringUtils.contains(profileBean.getUrlParams(), "$user"));
        profileAnalyticsBean.setPasswordInUrlParams(StringUtils.contains(profileBean.getUrlParams(), "$password"));
        profileAnalyticsBean.setAccessTokenInUrlParams(StringUtils.contains(profileBean.getUrlParams(), "$accessToken"));
        profileAnalyticsBean.setUserInHeaderParams(StringUtils.contains(profileBean.getHeaderParams(), "$user"));
        profileAnalyticsBean.setPasswordInHeaderParams(StringUtils.contains(profileBean.getHeaderParams(), "$password"));
        profileAnalyticsBean.setAccessTokenInHeaderParams(StringUtils.contains(profileBean.getHeaderParams(), "$accessToken"));

        return profileAnalyticsBean;
    }
}
