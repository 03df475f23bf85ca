/*
 * Static helpers for a caching macro: URL parameter conversion, web resource handling, cached
 * images, cache sizing and version checks. When content is cached, saveImages reads the images
 * that rendered HTML points to in a temp directory and returns them as a name-to-bytes map. When
 * that content is shown again, getImages writes the bytes back to the temp directory, renames any
 * file that clashes by size, rewrites the content to match and opens the files to every user
 * through the GateKeeper. loadWebResources asks the PageBuilderService for web resource contexts,
 * skipping those the page already has. The cache-size helpers read Confluence cache statistics for
 * a fixed cache name and save lower limits through Bandana.
 */
package org.ellaria.confluence.cache.util;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.cache.CacheConfigManager;
import com.atlassian.confluence.cache.CacheStatistics;
import com.atlassian.confluence.cache.CacheStatisticsManager;
import com.atlassian.confluence.security.GateKeeper;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugin.webresource.assembler.DefaultWebResourceSet;
import com.atlassian.plugin.webresource.assembler.WebResourceInformation;
import com.atlassian.plugin.webresource.assembler.html.HtmlTagWriter;
import com.atlassian.plugin.webresource.assembler.html.HtmlWriterFactory;
import com.atlassian.plugin.webresource.data.DataTagWriter;
import com.atlassian.plugin.webresource.data.DefaultPluginDataResource;
import com.atlassian.spring.container.ComponentNotFoundException;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.webresource.api.UrlMode;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.WebResource;
import com.atlassian.webresource.api.assembler.WebResourceSet;
import com.atlassian.webresource.api.assembler.resource.PluginCssResource;
import com.atlassian.webresource.api.assembler.resource.PluginJsResource;
import com.atlassian.webresource.api.data.PluginDataResource;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.cache.CacheMacroContent;
import org.ellaria.confluence.cache.library.admin.CacheAdministrator;
import org.ellaria.confluence.scriptutil.TableHelper;

public class CacheUtils {
    protected static final Logger log = LoggerFactory.getLogger(CacheUtils.class);

    /**
     * Converts Map of parameter names and values to url parameter string.
     *
     * @param parameters Map of parameter names and values to convert.
     * @return String of all parameter pairs.
     */
    public static String getMapAsRequestParameterString(final Map<String, String[]> parameters) {
        // Every pair gets a leading "&", so a non-empty result starts with "&". For example {"a":
        // ["x y", "x y"], "": ["z"]} gives "&a=x+y": the empty key is dropped and the duplicate
        // value appears once.
        StringBuilder builder = new StringBuilder();

        if (parameters != null) {
            String separator = "&";

            for (String key : parameters.keySet()) {
                if (!key.equals("")) {

                    //make sure parameter is unique within set list
                    Set<String> values = new HashSet<>(Arrays.asList(parameters.get(key)));
                    // Values pass through a HashSet, so duplicates vanish and the output order of
                    // values is not fixed.
                    for (String value : values) {
                        builder.append(separator).append(key).append("=").append(urlEncode(value));
                    }
                }
            }
        }

        return builder.toString();
    }

    /**
     * Converts URL parameter string to Map of values.
     *
     * @param requestString URL parameter string to convert.
     * @return Map where the keys are the parameter names and values are the parameter values.
     */
    public static Map<String, List<String>> getRequestParameterAsMap(final String requestString) {
        Map<String, List<String>> parameters = new HashMap<>();
        // A leading "&" produces an empty first piece, and any piece without "=" is dropped. For
        // example "&a=1&a=2&b" gives {a: [1, 2]}, and b is lost.
        String[] array = requestString.split("&");

        for (String string : array) {
            if (string.contains("=")) {

                // The split is made at the first "=", so "a=b=c" gives key "a" and value "b=c".
                // Only the value is URL-decoded; the key is kept as written.
                int index = string.indexOf("=");

                String key = string.substring(0, index);

                // Repeated keys collect their values into one list, in the order they appear.
                if (parameters.get(key) == null) {
                    parameters.put(key, new ArrayList<String>());
                }
                {
                    parameters.get(key).add(urlDecode(string.substring(index + 1)));
                }
            }
        }

        return parameters;
    }

    /**
     * Convert String to URL Encoded scheme.
     *
     * @param string String to encode.
     * @return String encoded in URL Encode scheme. Empty string if originial string is null.
     */
    public static String urlEncode(final String string) {
        try {
            if (string == null) {
                return "";
            } else {
                // UTF-8 is a charset every Java platform must support, so the empty-string catch
                // branch is not expected to run.
                return URLEncoder.encode(string, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Convert URL Encoded String to decoded version.
     *
     * @param string String to decode.
     * @return Original String. Empty string if original is null.
     */
    public static String urlDecode(final String string) {
        try {
            if (string == null) {
                return "";
            } else {
                // Decoding turns "+" into a space, which matches the encoding produced by
                // urlEncode.
                return URLDecoder.decode(string, "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }


    public static PageBuilderService getPageBuilderService() {

        PageBuilderService pageBuilderService;
        try {
            // The component is looked up by bean name. If it is absent, null is returned, and
            // every caller in this class checks for null before using it.
            pageBuilderService = (PageBuilderService) ContainerManager.getComponent("pageBuilderService");
        } catch (ComponentNotFoundException e) {
            log.debug("Confluence version < 5.4.3: {}", e.getMessage());
            pageBuilderService = null;
        }
        return pageBuilderService;
    }

    public static WebResourceSet getWebResourceSet() {
        WebResourceSet webResourceSet = null;
        PageBuilderService pageBuilderService = getPageBuilderService();
        if (pageBuilderService != null) {
            // peek reads the resources required so far without draining them, so they are still
            // written to the page later.
            webResourceSet = pageBuilderService.assembler().assembled().peek();
        }
        return webResourceSet;
    }

    public static void loadWebResources(Collection<String> webResources) {
        PageBuilderService pageBuilderService = getPageBuilderService();
        if (webResources != null && pageBuilderService != null) {

            log.debug("WebReources available before loading resources:");
            // The set is read once, before the loop. Contexts required inside the loop are
            // therefore not visible to the availability check on later iterations.
            WebResourceSet webResourceSet = getWebResourceSet();
            printWebResourceSet(webResourceSet);

            for (String webResourceContext : webResources) {
                //add resource context only if not yet available in current pagebuilders context
                if (!isWebResourceAlreadyAvailable(webResourceContext, webResourceSet)) {
                    // Any context whose name contains this syntax-highlighter key also requires
                    // the bare key itself. That context is then required as well as the given one.
                    if (webResourceContext.contains("com.atlassian.confluence.ext.newcode-macro-plugin:syntaxhighlighter")) {
                        pageBuilderService.assembler().resources().requireContext("com.atlassian.confluence.ext.newcode-macro-plugin:syntaxhighlighter");
                    }
                    pageBuilderService.assembler().resources().requireContext(webResourceContext);
                    log.debug("require resource context (Confluence > 5.4.3): {}", webResourceContext);
                }
            }
        }
    }

    /**
     * Compares names case-insensitively with the context derived from each CSS or JS resource URL.
     * webResourceSet must not be null.
     */
    private static boolean isWebResourceAlreadyAvailable(String webResourceContext, WebResourceSet webResourceSet) {

        Iterable<WebResource> wsIterable = webResourceSet.getResources();
        for (WebResource ws : wsIterable) {
            String resourceContext = getResourceContext(ws);
            if (webResourceContext.equalsIgnoreCase(resourceContext)) {
                log.debug("Web resource already available, need not be loaded again: {}", resourceContext);
                return true;
            }

        }
        return false;
    }

    public static Set<String> getWebResourceContexts(WebResourceSet webResourceSet) {
        Set<String> webResources = new HashSet<>();
        Iterable<WebResource> wsIterable = webResourceSet.getResources();
        for (WebResource ws : wsIterable) {
            log.debug("Confluence version >= 5.4.3... web resources: {}", ws);
            String resourceContext = getResourceContext(ws);
            // Batched "superbatch" resources and resources with no derivable context (such as data
            // resources) are left out.
            if (!ws.toString().contains("superbatch")) {
                if (!webResources.contains(resourceContext) && !resourceContext.isEmpty()) {
                    log.debug("Resources to be loaded: {}", resourceContext);
                    webResources.add(resourceContext);
                }
            }
        }
        return webResources;

    }

    /**
     * Returns the second-to-last path segment of a CSS or JS resource's static URL. For example
     * ".../batch/my.plugin:ctx/my.plugin:ctx.js" loses "/my.plugin:ctx.js" at the last "/", and
     * the text after the next "/" is "my.plugin:ctx". Other resource types give "".
     */
    private static String getResourceContext(WebResource ws) {
        String resourceContext = "";
        String resourceStaticUrl = "";
        if (ws instanceof PluginCssResource) {
            resourceStaticUrl = ((PluginCssResource) ws).getStaticUrl(UrlMode.AUTO);
        } else if (ws instanceof PluginJsResource) {
            resourceStaticUrl = ((PluginJsResource) ws).getStaticUrl(UrlMode.AUTO);
        }

        if (!resourceStaticUrl.isEmpty()) {
            String temp1 = resourceStaticUrl.substring(0, resourceStaticUrl.lastIndexOf("/"));
            resourceContext = temp1.substring(temp1.lastIndexOf("/") + 1, temp1.length());
        }
        return resourceContext;
    }

    public static void printWebResourceSet(WebResourceSet webResourceSet) {
        // The whole walk is skipped unless debug logging is on, so no URLs are built otherwise.
        if (log.isDebugEnabled()) {
            Iterable<WebResource> wsIterable = webResourceSet.getResources();
            for (WebResource ws : wsIterable) {
                String resourceStaticUrl = "";
                if (ws instanceof PluginCssResource) {
                    resourceStaticUrl = ((PluginCssResource) ws).getStaticUrl(UrlMode.AUTO);
                } else if (ws instanceof PluginJsResource) {
                    resourceStaticUrl = ((PluginJsResource) ws).getStaticUrl(UrlMode.AUTO);
                } else if (ws instanceof DefaultPluginDataResource) {
                    // Data resources have no static URL, so their key is logged and the URL logged
                    // below stays empty.
                    log.debug("webresource key" + ((DefaultPluginDataResource) ws).getKey());
                }


                log.debug("web resources static URL: {}", resourceStaticUrl);
            }
        }
    }

    private static byte[] extractBytes(String imageFilePath) throws IOException {
        // open image
        File imgPath = new File(imageFilePath);
        // The image is decoded and then re-encoded in the format named by the file extension. The
        // stored bytes are ImageIO output, not the raw file, which is why both sizes are logged.
        BufferedImage bufferedImage = ImageIO.read(imgPath);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bufferedImage, getExtension(imageFilePath), baos);
        byte[] imageByteArray = baos.toByteArray();

        log.debug("Converted imagefile to byearray {} file-size:{} byteArraysize: {}", imageFilePath, imgPath.length(), imageByteArray.length);
        return imageByteArray;
    }

    private static void createImage(byte[] imageInByte, String fileName) throws IOException {
        InputStream in = new ByteArrayInputStream(imageInByte);
        BufferedImage bImageFromConvert = ImageIO.read(in);

        File file = new File(fileName);
        // The output format comes from the extension of fileName. The bytes must be an image
        // format that ImageIO can read.
        ImageIO.write(bImageFromConvert, getExtension(fileName), file);
        log.debug("Converted byearray to image {}  file-size: {}", file, file.length());

    }

    private static ArrayList<String> findImages(String input, String tempDirectory) {

        String htmlImagePath = "/download/" + tempDirectory + "/";
        ArrayList<String> imageList = new ArrayList<>();

        // Only tags where src comes right after "<img" and the path begins
        // "/download/<tempDirectory>" match. tempDirectory is placed into the pattern as regex
        // text.
        Pattern pattern = Pattern.compile("(<img\\s*src=(\"|')/download/" + tempDirectory + "\\S*(\"|'))");
        Matcher matcher = pattern.matcher(input);

        while (matcher.find()) {
            log.debug("Found  " + matcher.group() + ".");
            String matchedString = matcher.group();
            // The name is the text between "/download/<tempDirectory>/" and the closing quote. For
            // example, with tempDirectory "temp", the match `<img src="/download/temp/a.png"`
            // gives "a.png".
            String image = matchedString.substring(matchedString.indexOf(htmlImagePath) + htmlImagePath.length(), matchedString.length() - 1);
            log.debug("image : " + image);
            imageList.add(image);
        }

        return imageList;
    }

    private static Map<String, byte[]> getImageByteArray(ArrayList<String> imageList, String tempDirectory) throws IOException {
        Map<String, byte[]> imageDataMap = new HashMap<>();
        if (imageList != null) {
            for (String image : imageList) {
                // The path is plain concatenation, so tempDirectory must already end with a
                // separator. saveImages supplies the trailing "/". An image named twice in the
                // HTML keeps one map entry.
                imageDataMap.put(image, extractBytes(tempDirectory + image));
            }
        }
        return imageDataMap;

    }

    private static boolean imageExists(String tempPath, String imageName) {

        // tempPath must end with "/", as getImages guarantees by appending one.
        File file = new File(tempPath + imageName);
        return file.exists();

    }

    /**
     * The images are read from confluenceHome/tempDirectory/, and the returned map uses the names
     * found in input as keys. Any IOException from reading an image propagates to the caller.
     */
    public static Map<String, byte[]> saveImages(String input, String confluenceHome, final String tempDirectory) throws IOException {


        ArrayList<String> imageList = findImages(input, tempDirectory);

        String tempDirectoryAbsolutePath = confluenceHome + "/" + tempDirectory + "/";

        //get bytedata
        Map<String, byte[]> imageDataMap = getImageByteArray(imageList, tempDirectoryAbsolutePath);

        //print map
        if (imageDataMap != null) {
            for (Map.Entry<String, byte[]> imageData : imageDataMap.entrySet()) {
                log.debug(imageData.getKey() + "/" + imageData.getValue());
            }
        }
        return imageDataMap;
    }

    private static String getExtension(final String key) {
        // Returns the text after the last ".". For example "a.png" gives "png". A name with no dot
        // gives the whole string, because lastIndexOf returns -1 and the start becomes 0.
        return key.substring(key.lastIndexOf(".") + 1, key.length());
    }


    /**
     * Returns the rewritten content only if at least one image had to be renamed; otherwise it
     * returns null, and the caller keeps the content it has. It also replaces the image map stored
     * in cachedContent when renames occur.
     */
    public static String getImages(CacheMacroContent cachedContent, String tempDirectoryAbsolutePath, String tempUrl) throws IOException {

        tempDirectoryAbsolutePath = tempDirectoryAbsolutePath + "/";

        String renderableContent = (String) cachedContent.getContent();

        Map<String, byte[]> imageDataMap = cachedContent.getImageDataMap();
        Map<String, byte[]> tempImageDataMap = new HashMap<>();

        Iterator<Map.Entry<String, byte[]>> iterator = imageDataMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, byte[]> imageData = iterator.next();

            String imageName = imageData.getKey();
            // A missing file is simply recreated under its cached name, with no change to the
            // content.
            if (!imageExists(tempDirectoryAbsolutePath, imageData.getKey())) {
                log.debug(imageData.getKey() + " does not exist");
                createImage(imageData.getValue(), tempDirectoryAbsolutePath + imageData.getKey());
            } else if (!isSameImage(tempDirectoryAbsolutePath, imageData.getKey(), imageData.getValue())) {
                log.debug("Oh Noooooo :(, another file with same name {} but with DIFFERENT SIZE already exists in temp !!!", imageData.getKey());
                //Generate unique file-name by adding currentTimeInMillis_ before image name and update content
                String newTempImage = Calendar.getInstance().getTimeInMillis() + "_" + imageData.getKey();
                createImage(imageData.getValue(), tempDirectoryAbsolutePath + newTempImage);
                imageName = newTempImage;
                // String.replace swaps every occurrence of the old name. For example, renaming
                // "a.png" also changes that text inside "ba.png".
                renderableContent = updateCachedContent(renderableContent, imageData.getKey(), newTempImage);

                //save image to tempImageData
                tempImageDataMap.put(newTempImage, imageData.getValue());
                //remove old file entry
                iterator.remove();
            }

            //allow access
            allowAccess(imageName, tempUrl);

        }

        if (tempImageDataMap != null && tempImageDataMap.size() > 0) {
            // Renamed entries are buffered and added only after the loop, because putting into
            // imageDataMap while its iterator is running would make the next call to next fail.
            // The old entry is already gone through iterator.remove.
            imageDataMap.putAll(tempImageDataMap);
            cachedContent.setImageDataMap(imageDataMap);

            return renderableContent;
        }

        return null;
    }

    private static String updateCachedContent(String renderableContent, String key, String newTempImage) {
        // A plain-text replacement of every occurrence, not just those inside img tags.
        return renderableContent.replace(key, newTempImage);
    }

    private static boolean isSameImage(String tempDirectoryAbsolutePath, String imageName, byte[] imageByteArray) {
        // Only lengths are compared. A missing file has length 0, so it counts as the same only
        // for an empty array.
        File file = new File(tempDirectoryAbsolutePath + imageName);
        return (file.length() == imageByteArray.length);
    }

    private static void allowAccess(String imageName, String tempUrl) {
        // The gated path is the part of tempUrl from "download" onward, followed by imageName.
        // tempUrl must therefore contain "download" and end with "/".
        String path = tempUrl.substring(tempUrl.indexOf("download")) + imageName;
        GateKeeper gateKeeper = (GateKeeper) ContainerManager.getComponent("gateKeeper");
        // isAccessPermitted is evaluated for this log call even when debug logging is off.
        log.debug("isAccessPermitted to path {} : {}", path, gateKeeper.isAccessPermitted(path, AuthenticatedUserThreadLocal.get()));

        if (!gateKeeper.isAccessPermitted(path, AuthenticatedUserThreadLocal.get())) {
            // Every user is allowed to access the temporary image
            gateKeeper.addKey(path, AuthenticatedUserThreadLocal.get(), user -> true);
            log.debug("check access again :{}", gateKeeper.isAccessPermitted(path, AuthenticatedUserThreadLocal.get()));
        }

    }

    public static long getConfluenceCacheSize() {

        CacheStatisticsManager cacheStatisticsManager = (CacheStatisticsManager) ContainerManager.getComponent("cacheStatisticsManager");
        // The cache is looked up by this fixed name. compareAndUpdateMaxEntriesConfiguration and
        // updateConfluenceCacheSize use the same name.
        CacheStatistics cacheStat = cacheStatisticsManager.getLocalCacheStatistics("org.ellaria.confluence.cache_cache");

        if (cacheStat != null) {
            // The value returned below is the maximum size, not the current entry count logged on
            // the next line.
            log.debug("Max entries that can be stored in Cache:{}", cacheStat.getMaxSize());
            log.debug("No. of entries now in Cache:{}", cacheStat.getSize());
        }

        // With no statistics for the cache yet, its size counts as 0.
        return cacheStat == null ? 0 : cacheStat.getMaxSize();

    }

    public static void updateConfluenceCacheSize(int size) {

        CacheConfigManager cacheConfigManager = (CacheConfigManager) ContainerManager.getComponent("cacheConfigManager");

        if (cacheConfigManager != null) {
            // This changes the maximum size of the same named cache whose statistics the other
            // methods read.
            cacheConfigManager.changeMaxCacheSize("org.ellaria.confluence.cache_cache", size);
            log.debug(" Updated  max Cache entries: {}", size);
        }

    }

    public static void compareAndUpdateMaxEntriesConfiguration(CacheAdministrator admin, BandanaManager bandanaManager) throws Exception {

        CacheStatisticsManager cacheStatisticsManager = (CacheStatisticsManager) ContainerManager.getComponent("cacheStatisticsManager");
        // This line does not check for missing statistics, so it assumes the cache already has
        // statistics.
        long confluenceCacheSize = cacheStatisticsManager.getLocalCacheStatistics("org.ellaria.confluence.cache_cache").getMaxSize();

        // The add-on limit is only ever lowered to match Confluence, never raised. For example, a
        // cache maximum of 500 against a configured 1000 sets the config to 500 and stores "500".
        // A cache maximum of 0 sets the config to 0, but nothing is stored because
        // updateMaxEntriesConfiguration ignores values below 1.
        if (confluenceCacheSize < admin.getConfig().getMaxEntries()) {
            log.debug("Found Confluence cache Max entries(" + confluenceCacheSize + ") lower, so updating our Add-on max entries configuration.");
            admin.getConfig().setMaxEntries(confluenceCacheSize);
            // The long limit is narrowed to int for storage.
            updateMaxEntriesConfiguration(bandanaManager, (int)admin.getConfig().getMaxEntries());
        }

    }

    public static void updateMaxEntriesConfiguration(BandanaManager bandanaManager, int maxEntries) throws Exception {

        // Zero or negative limits leave the stored setting unchanged. Positive ones are saved as a
        // string under the global Bandana context.
        if (maxEntries > 0) {
            log.debug("Max entries configuration  entry updated to :{}", maxEntries);
            bandanaManager.setValue(new ConfluenceBandanaContext(), "org.ellaria.confluence.cache.maxEntries", String.valueOf(maxEntries));
        }

    }

    /**
     * Loggging Stack track of an exception
     *
     * @param e
     */
    public static void logExceptionStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        if (e != null) {
            // A null exception produces an empty trace. The trace is always built, but it is
            // logged only at debug level.
            e.printStackTrace(pw);
        }
        String sStackTrace = sw.toString(); // stack trace as a string
        if (log.isDebugEnabled()) log.debug("Stack trace :{}", sStackTrace);
    }


    public static void processWebResourceSetGuava(WebResourceSet webResourceSet, PrintWriter printWriter, Predicate<WebResource> predicateWebResources) {
        // Delegates to writeHtmlTags, which writes only the resources the predicate accepts.
        webResourceSet.writeHtmlTags(printWriter, UrlMode.AUTO, predicateWebResources);
    }

    /**
     * Reads two private fields of DefaultWebResourceSet by reflection and writes the data tags and
     * HTML tags itself, filtered by the predicate. A failure while reading the fields stops the
     * whole method and is logged. A failure for one resource group is logged, and the loop moves
     * on to the next group.
     */
    public static void processWebResourceSetReflection(WebResourceSet webResourceSet, final PrintWriter printWriter, final Predicate<WebResource> predicateWebResources) {

        Field webResourceInformationField = null;
        Field htmlWriterFactoryField = null;

        try {
            webResourceInformationField = DefaultWebResourceSet.class.getDeclaredField("webResourceInformation");
            webResourceInformationField.setAccessible(true);

            htmlWriterFactoryField = DefaultWebResourceSet.class.getDeclaredField("htmlWriterFactory");
            htmlWriterFactoryField.setAccessible(true);

            Collection<WebResourceInformation> webResourceInformation = (Collection<WebResourceInformation>) webResourceInformationField.get(webResourceSet);

            final HtmlWriterFactory htmlWriterFactory = (HtmlWriterFactory) htmlWriterFactoryField.get(webResourceSet);

            webResourceInformation.forEach(information -> {

                // Each group gets a tag writer that matches its resource phase.
                HtmlTagWriter htmlTagWriter = htmlWriterFactory.get(information.getResourcePhase(), printWriter, UrlMode.AUTO);

                try {

                    Collection<PluginDataResource> resourcesData = information.getData().stream().filter(predicateWebResources).collect(Collectors.toList());
                    // Data tags for a group are written before its script and style tags.
                    new DataTagWriter().write(printWriter, resourcesData);

                    htmlTagWriter.writeHtmlTag(information.getResourceUrls().stream()
                            .filter(container -> predicateWebResources.test(container.getPluginUrlResource()))
                            .filter(container -> true)
                            .collect(Collectors.toCollection(LinkedList::new)));

                } catch (Exception e1) {
                    log.error("IOException encountered rendering data tags", e1);
                }
            });

        } catch (Exception e) {
            log.error("An error occured while invoking webResourceSet.writeHtmlTags()", e);
        }
    }

    public static String getVersionNumber() {
        return GeneralUtil.getVersionNumber();
    }

    public static boolean isConfluenceVersion9() {
        // Only major version 9 is true. For example "9.2" is true and "10.0" is false.
        int versionNumber=getVersionInNumbers();
        if(versionNumber==9){
            return true;
        }else{
            return false;
        }
    }

    //To get the version in numbers like for 8.5 return 8
    private static int getVersionInNumbers() {
        String versionStrObj = getVersionNumber();
        // Takes the text before the first "." as the major version. For example "8.5.1" gives 8. A
        // blank version string gives 0.
        return StringUtils.isNotBlank(versionStrObj) ? Integer.parseInt(versionStrObj.substring(0,versionStrObj.indexOf('.'))):0;
    }

    //To check if Confluence version is at least a particular version. For example to check if
    // Confluence version is at least 8.0
    public static boolean isVersionAtLeast(String versionStr){
        // Compares the dot-separated components numerically, so "10.0" sorts above "9.0".
        return TableHelper.isVersionAtLeast(versionStr);
    }

}
