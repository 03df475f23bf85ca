/*
 * Renders an Excel workbook inside a Confluence page as a licensed macro that takes no body.
 * execute reads the macro parameters and folds page, space and name into one "space:page^name"
 * attachment reference, or takes the file, filename or url parameter instead. It then checks any
 * URL against the allow and deny settings and hands the work, together with this macro itself, to
 * a JXL-based or a POI-based helper chosen by useLegacyProcessing and isLegacy. Attachment and URL
 * sources are copied into the server temp directory under a per-thread name, which execute deletes
 * in its finally block, so each copy lasts only one render. Size limits come from the fileSize
 * parameter, then a global setting, then a default of one megabyte.
 */
package org.ellaria.confluence.excel;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.templates.PageTemplateManager;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.BootstrapManager;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.renderer.v2.SubRenderer;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.ellaria.confluence.excel.service.ManageProfileService;
import org.ellaria.confluence.macrosecurity.utils.MacroSecurityUtils;
import org.ellaria.confluence.macroutil.MacroInfo;
import org.ellaria.confluence.scriptutil.LicensedScriptMacro;
import org.ellaria.confluence.scriptutil.ProfileHelperAO;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

public class ExcelMacro extends LicensedScriptMacro {
    /**
     * Not final, unlike the imported services below; it is passed on unchanged to each JXL or POI
     * helper built in execute.
     */
    protected PageBuilderService pageBuilderService;

    @ComponentImport
    protected final BandanaManager bandanaManager;

    @ComponentImport
    protected final UserAccessor userAccessor;

    @ComponentImport
    protected final SubRenderer subRenderer;

    @ComponentImport
    protected final LocaleManager localeManager;

    @ComponentImport
    protected final I18NBeanFactory i18NBeanFactory;

    /**
     * Name of the copy written into the temp directory by inputStreamToFile, kept per thread, as
     * pages render at the same time. It is only relative to that directory, and deleteTempFile
     * removes it after each execute.
     */
    protected final ThreadLocal<String> tempFileName = new ThreadLocal<>();

    @ComponentImport
    private final I18nResolver i18nResolver;

    private final ManageProfileService manageProfileService;

    /**
     * The first eleven services go to the parent constructor. localeManager and i18NBeanFactory
     * are kept here as well, and the remaining services are stored for the helpers built in
     * execute and for the URL security checks.
     */
    public ExcelMacro(@ComponentImport SettingsManager settingsManager, @ComponentImport BootstrapManager bootstrapManager, @ComponentImport PageTemplateManager templateManager, @ComponentImport SpaceManager spaceManager, @ComponentImport PageManager pageManager, @ComponentImport PermissionManager permissionManager, @ComponentImport AttachmentManager attachmentManager, @ComponentImport LocaleManager localeManager, @ComponentImport I18NBeanFactory i18NBeanFactory, @ComponentImport PluginLicenseManager licenseManager, @ComponentImport XhtmlContent xhtmlContent, @ComponentImport PageBuilderService pageBuilderService, BandanaManager bandanaManager, UserAccessor userAccessor,
                        SubRenderer subRenderer, @ComponentImport I18nResolver i18nResolver,
                        ManageProfileService manageProfileService) {

        super(settingsManager, bootstrapManager, templateManager, spaceManager, pageManager,
                permissionManager, attachmentManager, localeManager, i18NBeanFactory, licenseManager, xhtmlContent);
        this.pageBuilderService = pageBuilderService;
        this.bandanaManager = bandanaManager;
        this.userAccessor = userAccessor;
        this.subRenderer = subRenderer;
        this.localeManager = localeManager;
        this.i18NBeanFactory = i18NBeanFactory;
        this.i18nResolver = i18nResolver;
        this.manageProfileService = manageProfileService;
    }

    @Override
    protected boolean exemptDeveloperLicense() {
        return false;
    }

    @Override
    protected String getExtension() {
        return ".xls";
    }

    @Override
    protected String getMacroName() {
        return "excel";
    }

    @Override
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    @Override
    public OutputType getOutputType() {
        return OutputType.BLOCK;
    }

    @Override
    public String execute(MacroInfo info) throws MacroExecutionException {
        // Runs before any parameter is read or any file, attachment or URL is touched.
        validateLicense(licenseManager);
        // Decided only from the processOption parameter or the global setting; the file itself is
        // examined later, in isLegacy.
        boolean useLegacyProcessing = useLegacyProcessing(info);

        /*
         * URL parameter, process file from http or https request
         */
        String url = info.getMacroParams().getString("url", null);

        /*
         * filename parameter, process file from FileSystem
         */
        String fileFromPath = info.getMacroParams().getString("filename", null);

        String attachmentPage = info.getMacroParams().getString("page", null);

        String attachmentName = info.getMacroParams().getString("name", null);

        String attachmentSpace = info.getMacroParams().getString("space", null);

        String file = null;
        boolean pageAndNameFlag = false;

        String profile = info.getMacroParams().getString("profile", "");

        // Page or space or Both, name
        if (StringUtils.isNotBlank(attachmentName)) {
            if (StringUtils.isNotBlank(attachmentPage)) {
                file = StringUtils.isNotBlank(attachmentSpace) ? attachmentSpace + ":" + attachmentPage + "^" + attachmentName : attachmentPage + "^" + attachmentName;
            } else {
                file = "^" + attachmentName;
            }
            pageAndNameFlag = true;
        } else {
            file = info.getMacroParams().getString("file", null);
            pageAndNameFlag = StringUtils.isNotBlank(file);
        }

        // Computed before the overrides below, so it records whether any local source (attachment,
        // file or filename) was given at all.
        boolean fileIsBlank = !pageAndNameFlag && StringUtils.isBlank(fileFromPath);

        // A filesystem path takes precedence over an attachment reference.
        file = StringUtils.isNotBlank(fileFromPath) ? fileFromPath : file;

        // With a URL present the file becomes empty, so later code routes on url and getFileName
        // derives the temp name from the URL.
        file = StringUtils.isNotBlank(url) ? "" : file;

        // When the name resolves to a ProfileBean, url is replaced by whatever ProfileHelperAO
        // returns for it. An unknown name leaves url as it was, yet the non-blank profile still
        // counts as a source in the check below.
        if (StringUtils.isNotBlank(profile)) {
            ProfileBean profileBean = manageProfileService.getProfileBeanForProfileName(profile);
            if (profileBean != null) {
                url = ProfileHelperAO.getUrlParameter(profileBean, info, "url",
                        null, bandanaManager,
                        "org.ellaria.confluence.excel.allowWhitelistedUrls",
                        "org.ellaria.confluence.excel.allowBlacklistDomainsOption");
            }
        }

        // Fails only when no kind of source was given: no local source, no URL and no profile.
        if (fileIsBlank && StringUtils.isBlank(url) && StringUtils.isBlank(profile)) {

            throw new MacroExecutionException(getText(i18nKey + ".error.required-page-attachment-or-filepath-or-url-parameter-or-profile"));
        }

        if (!StringUtils.isBlank(url)) {
            // This check uses the excel allow and deny setting keys; getFile and getInputStream
            // repeat a two-argument check on the same URL.
            ScriptUtils.checkUrlIsAllowed(url, true, bandanaManager, "org.ellaria.confluence.excel.allowWhitelistedUrls", "org.ellaria.confluence.excel.allowBlacklistDomainsOption");
        }

        log.debug("file: {}, url: {}", file, url);

        String result;

        try {
            // Short-circuit order matters: isLegacy may open the source to sniff its header, so it
            // runs only when the settings allow legacy processing at all.
            if (useLegacyProcessing && isLegacy(info, file, url)) {
                log.debug("Use legacy JXL API");
                // A new helper is built for each call, so the only per-render state shared through
                // this macro is tempFileName.
                JxlSupport jxl = new JxlSupport(this, settingsManager, pageBuilderService, bandanaManager, userAccessor, subRenderer, getI18nBean(), i18nKey, i18nResolver, manageProfileService);
                jxl.initialize(info);
                result = jxl.process(info, file, url);
            } else {
                log.debug("Use POI API");

                PoiSupport poi = new PoiSupport(this, settingsManager, pageBuilderService, bandanaManager, userAccessor, subRenderer, getI18nBean(), i18nKey, i18nResolver, manageProfileService);
                poi.initialize(info);
                result = poi.process(info, file, url);
            }
        } catch (MacroExecutionException e) {
            log.error(e.getMessage(), e);
            throw e;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            throw new MacroExecutionException("Error processing file: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            log.error(e.getMessage(), e);
            throw new MacroExecutionException(getText(i18nKey + ".memory.limitation.error"));
        } finally {
            // Heap figures are logged in whole megabytes; for example, a maximum of 2147483648
            // bytes shows as 2048M. The temp copy is deleted and the thread-local cleared, so a
            // pooled thread does not carry the name into its next render.
            MemoryUsage heapUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
            long maxMemory = heapUsage.getMax() / (1024 * 1024);
            long usedMemory = heapUsage.getUsed() / (1024 * 1024);
            log.debug("Memory Use :" + usedMemory + "M/" + maxMemory + "M");
            deleteTempFile();
            tempFileName.remove();
        }

        return result;
    }

    protected void deleteTempFile() {
        // Builds the same directory path that inputStreamToFile writes into. The canonical
        // containment check below refuses any stored name that resolves outside that directory.
        String filePath = ScriptUtils.getServerLocalHome(bootstrapManager) + "/" + ScriptUtils.getTempDirectory(bootstrapManager) + "/";
        File file = new File(filePath + tempFileName.get());

        try {
            if (!isInsideDirectory(new File(filePath), file)) {
                log.debug("Temp file {} is not in the temp directory.", tempFileName.get());
                return;
            }
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            return;
        }

        if (file.exists()) {
            log.debug("Temp file {} deleted.", tempFileName.get());
            file.delete();
        }
    }

    /**
     * Returns a File object for the xlsx file
     *
     * @param info
     * @return The input file or a temporary file if the input was an attachment or a URL
     * @throws MacroExecutionException
     */
    protected File getFile(MacroInfo info, String file, String url) throws MacroExecutionException {
        // There are three routes. An attachment reference (containing '^') is streamed and copied
        // to temp. A plain path is opened in place and checked by length. A URL is checked,
        // streamed and copied. Streamed copies are size-limited inside inputStreamToFile while
        // copying.
        InputStream input = null;
        File scriptAsFile = null;

        if (url == null) {
            if (file.indexOf('^') >= 0) {
                input = getAttachmentAsStream(file, info.getConversionContext().getPageContext());
                scriptAsFile = inputStreamToFile(info, input, file, url);
            } else {
                scriptAsFile = getScriptAsFile(file);
                if (!isFileSizePermitted(info, scriptAsFile)) {
                    throw new MacroExecutionException(getText(i18nKey + ".file.size.exceeds.maximum.allowed", getFileSizeConfig(info)));
                }

            }
        }
        else {
            ScriptUtils.checkUrlIsAllowed(url, true);
            log.debug("url checked");
            MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, this.getMacroName(), info, "url", null);
            input = getUrlStream(info,
                    null, url);
            // getUrlStream can yield null; this becomes the localized invalid-HTTP error instead
            // of a failure later.
            if (input == null) {
                throw new MacroExecutionException(getText(i18nKey + ".error.http.invalid"));
            }

            scriptAsFile = inputStreamToFile(info, input, file, url);
        }

        return scriptAsFile;
    }

    /**
     * Derives the temp name. For example, "DOC:Home^Report.xlsx" gives "Report.xlsx", and a path
     * holding '#' gives its text after the last '/'. A URL ending in "/files/Book.xls?v=2" gives
     * "Book" plus ".xlsx", that is "Book.xlsx". Any other input gives the empty string.
     */
    String getFileName(String file, String url) {
        String fileName = "";
        if (file != null && !file.isEmpty()) {
            if (file.toLowerCase().contains(".xls")) {
                if (file.indexOf("^") >= 0) {
                    fileName = file.substring(file.indexOf("^") + 1, file.length());
                } else if (file.indexOf("#") >= 0) {
                    fileName = file.substring(file.lastIndexOf("/") + 1, file.length());
                }
            }
        } else if (url != null && !url.isEmpty() && url.toLowerCase().contains(".xls")) {
            // The slash searched for is the last one before ".xls", so query text after the
            // extension is dropped.
            fileName = url.substring(url.lastIndexOf("/", url.toLowerCase().indexOf(".xls")) + 1, url.toLowerCase().indexOf(".xls")) + ".xlsx";
        }
        return fileName;
    }

    protected File inputStreamToFile(MacroInfo info, InputStream inputStream, String file, String url) throws MacroExecutionException {

        OutputStream outputStream = null;

        File xlsxFile = null;

        try {
            int read = 0;
            byte[] bytes = new byte[1024];
            log.debug("temp dir:{}", ScriptUtils.getTempDirectory(bootstrapManager));

            String filePath = ScriptUtils.getServerLocalHome(bootstrapManager) + "/" + ScriptUtils.getTempDirectory(bootstrapManager) + "/";

            // Set before the file exists, so deleteTempFile in execute can find the copy even if
            // the copy fails part way.
            tempFileName.set(getFileName(file, url));

            log.debug("filePath : {}, FileName: {}", filePath, tempFileName.get());

            xlsxFile = new File(filePath + tempFileName.get());
            if (xlsxFile.exists()) {
                log.debug(tempFileName.get() + " file exists already. create a new one");
                // When a file of the same name already exists, a timestamp is appended instead of
                // overwriting it. For example, "Book.xlsx" becomes "Book-<millis>.xlsx", and the
                // empty name of a workbook named without extension (the temp directory itself)
                // becomes "-<millis>.xlsx".
                tempFileName.set(tempFileName.get().substring(0, Math.max(0, tempFileName.get().toLowerCase().indexOf(".xls"))) + "-" + Calendar.getInstance().getTimeInMillis() + ".xlsx");
                xlsxFile = new File(filePath + tempFileName.get());
            }

            // Canonical paths resolve ".." and links, so a name taken from an attachment or URL
            // cannot place the copy outside the temp directory.
            if (!isInsideDirectory(new File(filePath), xlsxFile)) {
                throw new MacroExecutionException("Invalid file name: " + tempFileName.get());
            }

            outputStream = new FileOutputStream(xlsxFile);

            // read is still 0 here, so the byte count starts at zero.
            long contentSize = read;

            Integer fileSizeConfig = getFileSizeConfigInBytes(info);

            while ((read = inputStream.read(bytes)) != -1) {
                // The count is tested before each write. With a 1 MB limit of 1048576 bytes, a
                // source of exactly that size is copied whole, and a larger one fails after at
                // most one more 1024-byte chunk has been written past the limit.
                if (fileSizeConfig < contentSize) { // Check File Size
                    log.debug("contentSize:{}", contentSize);
                    log.debug("allowed file Size:{}", fileSizeConfig);
                    throw new MacroExecutionException(getText(i18nKey + ".file.size.exceeds.maximum.allowed", getFileSizeConfig(info)));
                }
                outputStream.write(bytes, 0, read);

                contentSize += read;
            }

        } catch (IOException e) {
            log.error(e.getMessage(), e);
        } finally {
            // Both streams are closed here, including the caller's input stream, so callers must
            // not read that stream afterwards.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        return xlsxFile;
    }

    /**
     * An equal path counts as inside. The separator is appended before the prefix test so that a
     * sibling such as "/tmp/dir2" is not treated as inside "/tmp/dir".
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Follows the same routing as getFile but makes no temp copy and no size check. It returns an
     * open stream the caller must close, and it returns null if the URL stream could not be
     * opened.
     */
    protected InputStream getInputStream(MacroInfo info, String file, String url) throws MacroExecutionException {
        InputStream input = null;

        try {
            if (url == null) {
                if (file.indexOf('^') >= 0) {
                    input = getAttachmentAsStream(file, info.getConversionContext().getPageContext());
                } else {
                    File scriptAsFile = getScriptAsFile(file);
                    input = new FileInputStream(scriptAsFile);
                }
            }
            else {// http or https excel file
                ScriptUtils.checkUrlIsAllowed(url, true);
                log.debug("url checked");
                MacroSecurityUtils.securityCheck(bandanaManager, userAccessor, this.getMacroName(), info, "url", null);

                input = getUrlStream(info,
                        null, url);
            }
        } catch (IOException exception) {
            // A missing local file surfaces here as FileNotFoundException and is reported with its
            // message.
            throw new MacroExecutionException(getText(i18nKey + ".unexpected.error.reading.file", exception.getMessage()));
        }
        log.debug("input stream: {}", input);
        return input;
    }

    /**
     * Return whether the given string contains .xlsx.
     *
     * @param string
     * @return
     */
    protected boolean isXlsx(String string) {
        // Matches anywhere in the string, ignoring case, so "Report.XLSX.bak" counts as well.
        return string != null && string.toLowerCase().contains(".xlsx");
    }

    /**
     * Return whether the given string contains .xls.
     *
     * @param string
     * @return
     */
    protected boolean isXls(String string) {
        // Also true for every .xlsx name, because ".xlsx" contains ".xls"; isLegacy therefore
        // tests isXlsx first.
        return string != null && string.toLowerCase().contains(".xls");
    }

    /**
     * Return whether the given file is a legacy (old Excel) format.
     *
     * @param info
     * @return
     * @throws MacroExecutionException
     */
    protected boolean isLegacy(MacroInfo info, String file, String url) throws MacroExecutionException {
        boolean isLegacy = false;

        // We'll try the URL first if it exists; then filename; then the actual file content.
        // Slightly convoluted, because we really need to get the reference to the input stream,
        // which only happens in one place (in other words we can't invert the flow)
        String string = url == null ? file : url;

        // For example, "Book.xlsx" gives false and "Book.xls" gives true. A name with neither
        // extension, such as "data.bin", falls through to sniffing its content.
        isLegacy = !isXlsx(string);

        if (!isXlsx(string) && !isXls(string)) {
            isLegacy = isLegacyFileType(getInputStream(info, file, url));
        }

        return isLegacy;
    }

    /**
     * Return whether the given input stream is a legacy (old Excel) format.
     * Warning: this method uses the read and then reset methods, so the input stream must support
     * this, or the input stream contents will be skipped!
     *
     * @param input
     * @return
     * @throws MacroExecutionException
     */
    protected boolean isLegacyFileType(InputStream input) throws MacroExecutionException {
        boolean isLegacy = true;

        try {
            // Wrap the stream if it does not support mark
            if (!input.markSupported()) {
                // FileMagic marks the stream, peeks at the header and resets it.
                input = new BufferedInputStream(input);
            }

            // Only the OLE2 container header, used by the old binary format, counts as legacy; any
            // other recognized header gives false. If reading fails, the result stays true.
            isLegacy = FileMagic.valueOf(input) == FileMagic.OLE2;
        } catch (Exception exception) {
            log.debug("Unexpected exception determining file type. " + exception.toString());
            // we'll default to old format
        }

        log.debug("Is the input stream legacy: {}", isLegacy);
        return isLegacy;
    }

    /**
     * Have these macro params and/or global setting indicate that we should
     * use legacy processing?
     *
     * @param info
     * @return
     * @throws MacroExecutionException
     */
    protected boolean useLegacyProcessing(MacroInfo info) throws MacroExecutionException {
        boolean result;

        String processOption = info.getMacroParams().getString("processOption", null);

        // Macro param not given or set to default
        if (processOption == null || processOption.equalsIgnoreCase("@default")) { // No, so use global config
            String value = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel.processOption");

            // Anything other than 'Current' means legacy processing
            result = !"Current".equalsIgnoreCase(value);
        } else {
            // Per the processOption parameter, 'Current' is the word that indicates no legacy processing   
            result = !"Current".equalsIgnoreCase(processOption);
        }

        log.debug("Use legacy processing: {}", result);
        return result;
    }

    /**
     * Compare the size of the given file with the configured maximum file size.
     *
     * @param input
     * @return
     * @throws MacroExecutionException
     */
    boolean isFileSizePermitted(MacroInfo info, File input) throws MacroExecutionException {
        try {
            Integer fileSizeConfig = getFileSizeConfigInBytes(info);
            long sourceFileSize = input.length();

            log.debug("fileSizeConfig:{}, sourceFileSize:{}", fileSizeConfig, sourceFileSize);

            // No value configured
            if (fileSizeConfig == null) {
                return false;
            }

            // Compare to allowed size
            return fileSizeConfig >= sourceFileSize;
        } catch (NumberFormatException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Get the maximum file size in megabytes (as a string) from the macro param or global config.
     *
     * @param info
     * @return
     * @throws MacroExecutionException
     */
    protected String getFileSizeConfig(MacroInfo info) throws MacroExecutionException {

        // Precedence is the macro parameter, then the global setting, then "1". The raw text is
        // also inserted into the size-limit error message.
        String fileSize = info.getMacroParams().getString("fileSize", null);

        if (fileSize == null) {
            fileSize = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.excel.fileSize");
            log.debug("fileSizeConfig: {}", fileSize);

            if (fileSize == null) {
                fileSize = "1";
            }
        }

        log.debug("FileSize: {}", fileSize);
        return fileSize;
    }

    /**
     * Get the maximum file size (as an Integer).
     * Value is in bytes.
     *
     * @param info
     * @return
     * @throws MacroExecutionException
     */
    protected Integer getFileSizeConfigInBytes(MacroInfo info) throws MacroExecutionException {
        String fileSize = getFileSizeConfig(info);

        Integer fileSizeConfig = Integer.parseInt(fileSize);

        // Converts megabytes to bytes in int arithmetic; "5" gives 5242880. The result is exact
        // only up to 2047 megabytes.
        fileSizeConfig = (fileSizeConfig * 1024 * 1024);

        return fileSizeConfig;
    }

    @Override
    public boolean hasBody() {
        return false;
    }

    /**
     * Returns the temp name of this thread's copy during an execute. It is null before any copy.
     */
    public String getFileName() {
        return tempFileName.get();
    }

    /**
     * Produces attributes only for attachment references. "^Book.xls" takes the current page's id,
     * while "Home^Book.xls" resolves the named page. The leading space lets the result be appended
     * inside an HTML tag, as in ` data-attachment-id="12" data-attachment-page-id="34"`. Any
     * exception, such as a missing attachment, leaves the empty string.
     */
    public String getDataAttrForPageAndAttachmentId(MacroInfo info, String file, String url) {
        String dataAttr = "";
        try {
            if (url == null && file.indexOf('^') >= 0) {

                Attachment attachment = getAttachment(file, info.getConversionContext().getPageContext());

                long dataAttachmentId = attachment.getId();
                Page page = null;
                long dataAttachmentPageId;
                if (file.indexOf('^') == 0) {
                    dataAttachmentPageId = info.getConversionContext().getPageContext().getEntity().getId();
                } else {
                    dataAttachmentPageId = getPage(file, info.getConversionContext().getPageContext()).getId();
                }
                dataAttr = " data-attachment-id=\"" + dataAttachmentId + "\" data-attachment-page-id=\"" + dataAttachmentPageId + "\"";
            }
        } catch (Exception ex) {
        }
        return dataAttr;
    }
}
