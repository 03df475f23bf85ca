/*
 * Static helpers for a diagram macro plugin. They convert stored template and profile entities to
 * beans and back, wrap user DOT text into complete graph source, run a DotRunner, render PlantUML
 * text to PNG or SVG, and read on/off switches from global Bandana settings. Template entities and
 * the bundled JSON templates both pass through one shared date formatter, which is locked on each
 * use because SimpleDateFormat is not thread-safe. Profile passwords and access tokens are
 * encrypted with EncryptDecryptHelper on the way into an entity; profileEntityToBean decrypts
 * them, while macroProfileEntityToBean copies them as stored.
 */
package org.ellaria.confluence.graphviz.util;

import com.atlassian.bandana.BandanaManager;
import com.atlassian.confluence.core.DateFormatter;
import com.atlassian.confluence.core.FormatSettingsManager;
import com.atlassian.confluence.languages.LocaleManager;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.setup.bandana.ConfluenceBandanaContext;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUserPreferences;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;
import com.atlassian.spring.container.ContainerManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import net.sourceforge.plantuml.FileFormat;
import net.sourceforge.plantuml.FileFormatOption;
import net.sourceforge.plantuml.SourceStringReader;
import net.sourceforge.plantuml.core.DiagramDescription;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.confluence.graphviz.DotRunner;
import org.ellaria.confluence.graphviz.ao.domain.TemplateBean;
import org.ellaria.confluence.graphviz.ao.entity.GaldalinTemplateEntity;
import org.ellaria.confluence.graphviz.ao.entity.ProfileEntity;
import org.ellaria.confluence.graphviz.ao.service.TemplatesService;
import org.ellaria.confluence.graphviz.bean.ProfileAnalyticsBean;
import org.ellaria.confluence.graphviz.listener.GraphvizAnalyticsListener;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;
import org.ellaria.confluence.scriptutil.RunnableStreamReader;
import org.ellaria.confluence.scriptutil.ScriptUtils;
import org.ellaria.confluence.scriptutil.bean.ProfileBean;

public class GraphvizUtils {
    private static final Logger log = LoggerFactory.getLogger(GraphvizUtils.class);
    /**
     * Pattern gives four-digit year, two-digit month and two-digit day joined by dashes; it is
     * used both to format dates for display and to parse dates from templates.json.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * A null list yields an empty list rather than null, and entity order is kept; any conversion
     * error propagates to the caller.
     */
    public static ArrayList<TemplateBean> getTemplateBeansFromEntities(List<GaldalinTemplateEntity> galdalinEntities) throws Exception {

        ArrayList<TemplateBean> templateList = new ArrayList<TemplateBean>();

        if (galdalinEntities != null) {
            for (GaldalinTemplateEntity galdalinTemplatesEntity : galdalinEntities) {
                TemplateBean template = galdalinEntityToBean(galdalinTemplatesEntity);
                templateList.add(template);
            }
        }
        return templateList;
    }

    /**
     * The last-updated value is kept twice on the bean: as the raw Date and as a year-month-day
     * string built with the shared formatter.
     */
    private static TemplateBean galdalinEntityToBean(GaldalinTemplateEntity srcTemplate) throws Exception {
        TemplateBean destTemplate = new TemplateBean();
        destTemplate.setTemplateName(srcTemplate.getTemplateName());
        destTemplate.setMacroName(srcTemplate.getMacroName());
        destTemplate.setWikiSyntax(srcTemplate.getWikiSyntax());
        destTemplate.setDescription(srcTemplate.getDescription());
        destTemplate.setLastUpdatedDate(srcTemplate.getLastUpdated());
        // Lock the shared formatter so concurrent conversions cannot corrupt its internal calendar
        // state.
        synchronized (simpleDateFormat) {
            destTemplate.setLastUpdated(simpleDateFormat.format(srcTemplate.getLastUpdated()));
        }
        destTemplate.setId(srcTemplate.getID());
        return destTemplate;
    }

    /**
     * Wraps a bare macro body in a graph block chosen case-insensitively by macro name, for
     * example "graph" with "a -- b" gives "graph {\na -- b\n}"; any other name, including null,
     * returns the body unchanged.
     */
    public static String getUpdatedSyntax(String syntax, String macroName) {
        String wikiMarkup;
        if("digraph".equalsIgnoreCase(macroName)) {
            wikiMarkup = "digraph { \n" + syntax + "\n }";
        } else if("graph".equalsIgnoreCase(macroName)) {
            wikiMarkup = "graph {\n"+syntax+"\n}";
        } else if("flowchart".equalsIgnoreCase(macroName)){
            // For flowchart the defaults are placed before the body with no separator, so "a -> b"
            // becomes "digraph {\n" followed by the edge and node defaults, then "a -> b\n}".
            String defaults = "edge [arrowsize=0.8]; " +
                    "node [shape=rect, style=filled, fillcolor=lightyellow, fontname=\"Verdana\", fontsize=\"9\"];";

            wikiMarkup = "digraph {\n" + defaults + syntax + "\n}";
        } else {
            wikiMarkup = syntax;
        }

        return wikiMarkup;
    }

    /**
     * Configures the runner in a fixed order (content, then output and layout, then output type)
     * before calling run(); the runner is returned only after run() returns, and the time spent is
     * logged at debug level.
     */
    public static DotRunner getRunner(String dotCommands, String output, String layout, RunnableStreamReader.Type type) throws Exception {
        long startTime = System.currentTimeMillis();
        DotRunner runner = new DotRunner();
        runner.setContent(dotCommands);
        runner.setUp(output, layout);
        runner.setOutputType(type);
        runner.run();
        log.debug("elapsed time: {}", System.currentTimeMillis() - startTime);
        return runner;
    }

    /**
     * Reloads every template from the service on each call and scans them in order; the name match
     * ignores case, and the first match wins if names repeat.
     */
    public TemplateBean getTemplateMacroBody(String templateName, TemplatesService templatesService) throws Exception {
        TemplateBean destTemplateBean = null;
        ArrayList<TemplateBean> tempList = getTemplateBeansFromEntities(templatesService.getGaldalinTemplates());
        for (TemplateBean templateBean : tempList) {
            // An unknown name, or an empty list, returns null.
            if(templateBean.getTemplateName().equalsIgnoreCase(templateName)) {
                destTemplateBean = templateBean;
                break;
            }
        }

        return destTemplateBean;
    }

    /**
     * format the given date based on the current user's confluence settings
     */
    public static String getDateInConfluenceFormat(Date date) throws Exception {

        // Components are looked up by bean name from the container on every call rather than
        // injected.
        LocaleManager localeManager = (LocaleManager) ContainerManager.getComponent("localeManager");
        FormatSettingsManager formatSettingsManager = (FormatSettingsManager) ContainerManager.getComponent("formatSettingsManager");
        UserAccessor userAccessor = (UserAccessor) ContainerManager.getComponent("userAccessor");
        // Preferences come from the user bound to the current request thread, so the date format
        // follows that user's settings.
        ConfluenceUserPreferences preferences = userAccessor.getConfluenceUserPreferences(AuthenticatedUserThreadLocal.get());
        DateFormatter dateFormatter = preferences.getDateFormatter(formatSettingsManager, localeManager);
        return dateFormatter.format(date);

    }


    /**
     * Gather templates from the bundled templates.json file and seed them into ao, replacing any existing ones
     */
    public static void loadGaldalinTemplates(TemplatesService templatesServiceObj) throws Exception {

        // Existing templates are deleted before the resource is read, so a failure while reading
        // or parsing leaves the store with no templates.
        JSONParser parser = new JSONParser();
        Object object;
        InputStreamReader inputStreamReader = null;
        List<GaldalinTemplateEntity> templateLists;
        try {
            object = null;
            templateLists = templatesServiceObj.getGaldalinTemplates();
            if (templateLists != null && templateLists.size() > 0) {
                templatesServiceObj.deleteGaldalinTemplates();
            }
            // The resource is loaded through the listener class's class loader, and the reader
            // decodes it with the platform default charset because no charset is given.
            inputStreamReader = new InputStreamReader(GraphvizAnalyticsListener.class.getClassLoader().getResourceAsStream("templates.json"));
            object = parser.parse(inputStreamReader);
            JSONObject jsonObject = (JSONObject) object;
            JSONArray templates = (JSONArray) jsonObject.get("templates");
            Iterator<JSONObject> jsonObjects = templates.iterator();
            JSONObject jsonObj;
            // Each entry must carry all five keys; a missing key gives null, and toString() then
            // throws, which stops the loop with earlier entries already added.
            while (jsonObjects.hasNext()) {
                jsonObj = jsonObjects.next();
                TemplateBean templateBean = new TemplateBean();
                templateBean.setMacroName(jsonObj.get("macroname").toString());
                templateBean.setWikiSyntax(jsonObj.get("wikisyntax").toString());
                templateBean.setDescription(jsonObj.get("description").toString());
                synchronized (simpleDateFormat) {
                    // lastUpdated must match the year-month-day pattern or ParseException
                    // propagates; only the Date is set here, not the display string.
                    templateBean.setLastUpdatedDate(simpleDateFormat.parse(jsonObj.get("lastUpdated").toString()));
                }
                templateBean.setTemplateName(jsonObj.get("templatename").toString());
                templatesServiceObj.addGaldalinTemplate(templateBean);
            }
        } finally {
            IOUtils.closeQuietly(inputStreamReader);
        }
    }

    public static void validateMacroXss(BandanaManager bandanaManager, I18NBeanFactory i18NBeanFactory, String data) throws MacroExecutionException {
        // Throws only when JavaScript is switched off and ScriptUtils flags the data; when
        // JavaScript is allowed, the content is not checked at all.
        if(!allowJavascript(bandanaManager) && ScriptUtils.hasXssContent(data)) {
            throw new MacroExecutionException(i18NBeanFactory.getI18NBean().getText("com.atlassian.confluence.extra.graphviz.config.info.javascript.disallowed-msg"));
        }
    }

    public static boolean allowJavascript(BandanaManager bandanaManager) {
        try {
            String allowJavascript = (String) bandanaManager.getValue(new ConfluenceBandanaContext(), "com.atlassian.confluence.extra.graphviz.config.allowJavascript");
            // Only a value equal to "off", ignoring case, disables JavaScript: "OFF" gives false,
            // while an unset key (null) or "on" gives true.
            return !"off".equalsIgnoreCase(allowJavascript);
        } catch (Exception e) {
            log.error("Unable to retrieve previous allowJavascript config settings", e);
            // A failure to read the setting falls back to allowing JavaScript.
            return true;
        }
    }

    /**
     * Renders in memory with the PlantUML default format and decodes the bytes with ImageIO;
     * returns null on any exception, or when ImageIO finds no reader for the bytes.
     */
    public static BufferedImage getUMLImage(String umlStr) {
        BufferedImage image = null;
        try {
            SourceStringReader reader = new SourceStringReader(umlStr);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DiagramDescription imageDesc = reader.outputImage(outStream);
            log.debug("Png Image desc {}", imageDesc.getDescription());
            byte[] bytes = outStream.toByteArray();
            InputStream is = new ByteArrayInputStream(bytes);
            image = ImageIO.read(is);
        } catch (IOException e) {
            log.error("I/O Error while processing UML data: {}", e);
        } catch (Exception e) {
            log.error("Error while processing UML data : {}", e);
        }
        return image;
    }

    public static String getUMLSvg(String umlStr) {
        try {
            SourceStringReader reader = new SourceStringReader(umlStr);
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            DiagramDescription imageDesc = reader.outputImage(outStream, new FileFormatOption(FileFormat.SVG));
            log.debug("Svg Image desc {}", imageDesc.getDescription());
            // The SVG bytes are decoded as UTF-8; any exception makes the method return null.
            return new String(outStream.toByteArray(), Charset.forName("UTF-8"));
        } catch (IOException e) {
            log.error("I/O Error while processing UML data to svg: {}", e);
        } catch (Exception e) {
            log.error("Error while processing UML data to svg: {}", e);
        }
        return null;
    }

    /* Returns a bean which contains the true/false values of profile params.
    This method is used for sending analytics data, to capture individual
    data of profile params */
    public static ProfileAnalyticsBean updateSensitiveProfileParams (ProfileBean profileBean) {
        // Records only whether each field is present, never its value; isNotBlank treats null,
        // empty and whitespace-only strings as absent.
        ProfileAnalyticsBean profileAnalyticsBean = new ProfileAnalyticsBean();
        profileAnalyticsBean.setProfileType(profileBean.getProfileType());
        profileAnalyticsBean.setUser(StringUtils.isNotBlank(profileBean.getUser()));
        profileAnalyticsBean.setPassword(StringUtils.isNotBlank(profileBean.getPassword()));
        profileAnalyticsBean.setUrl(StringUtils.isNotBlank(profileBean.getUrl()));
        profileAnalyticsBean.setAccessToken(StringUtils.isNotBlank(profileBean.getAccessToken()));
        profileAnalyticsBean.setUrlParams(StringUtils.isNotBlank(profileBean.getUrlParams()));
        profileAnalyticsBean.setHeaderParams(StringUtils.isNotBlank(profileBean.getHeaderParams()));
        // Substring checks return false for null params and also match longer names, so
        // "id=$username" sets userInUrlParams to true.
        profileAnalyticsBean.setUserInUrlParams(StringUtils.contains(profileBean.getUrlParams(), "$user"));
        profileAnalyticsBean.setPasswordInUrlParams(StringUtils.contains(profileBean.getUrlParams(), "$password"));
        profileAnalyticsBean.setAccessTokenInUrlParams(StringUtils.contains(profileBean.getUrlParams(), "$accessToken"));
        profileAnalyticsBean.setUserInHeaderParams(StringUtils.contains(profileBean.getHeaderParams(), "$user"));
        profileAnalyticsBean.setPasswordInHeaderParams(StringUtils.contains(profileBean.getHeaderParams(), "$password"));
        profileAnalyticsBean.setAccessTokenInHeaderParams(StringUtils.contains(profileBean.getHeaderParams(), "$accessToken"));
        return profileAnalyticsBean;
    }

    /**
     * In create mode, blank source fields are skipped so the entity keeps its prior values, and a
     * blank name throws. In update mode every field is copied, nulls included, and the name check
     * always passes.
     */
    public static ProfileEntity beanToProfileEntity(ProfileBean srcProfile, ProfileEntity destProfile, boolean create) throws Exception {

        boolean isProfileNameNotBlank = shouldUpdate(srcProfile.getProfileName(), create);
        if(!isProfileNameNotBlank)
        {
            throw new MacroExecutionException("PROFILE_NAME cannot be null");
        }
        destProfile.setProfileName(srcProfile.getProfileName());
        if(shouldUpdate(srcProfile.getUrl(), create)) {
            destProfile.setUrl(srcProfile.getUrl());
        }
        if(shouldUpdate(srcProfile.getProfileType(), create)) {
            destProfile.setProfileType(srcProfile.getProfileType());
        }

        if(shouldUpdate(srcProfile.getUser(), create)) {
            destProfile.setUser(srcProfile.getUser());
        }

        if(shouldUpdate(srcProfile.getPassword(), create)) {
            // The password is stored only in encrypted form; profileEntityToBean decrypts it again
            // when reading.
            String pwd = EncryptDecryptHelper.encryptText(srcProfile.getPassword());
            destProfile.setPassword(pwd);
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
     * Example: create=true with "  " returns false; create=false returns true for any value,
     * including null.
     */
    private static boolean shouldUpdate(String value, boolean create) {
        if(create) {
            return !StringUtils.isBlank(value);
        } else {
            return true;
        }
    }

    public static boolean checkForhyperlinkTag(String message) {
        // Matches case-insensitively and needs at least one character between "<a" and ">" plus
        // non-empty link text, so "<a>x</a>" is false while "<a href='u'>x</a>" and "<abbr>x</a>"
        // are true; the pattern is compiled on each call.
        String hyperlinkTagPattern = "(?i)<a([^>]+)>(.+?)</a>";
        Pattern patternTag = Pattern.compile(hyperlinkTagPattern);
        Matcher matcherTag = patternTag.matcher(message);
        return matcherTag.find();
    }

    /**
     * Same contract as the template conversion: a null input gives an empty list, and the debug
     * log reports 0 for it.
     */
    public static ArrayList<ProfileBean> getProfileBeansFromEntities(List<ProfileEntity> profileEntities) throws Exception {

        ArrayList<ProfileBean> templateList = new ArrayList<ProfileBean>();
        log.debug("profilesList : {}", profileEntities == null ? 0 : profileEntities.size());
        if (profileEntities != null) {
            for (ProfileEntity profileEntity : profileEntities) {
                ProfileBean template = profileEntityToBean(profileEntity);
                templateList.add(template);
            }
        }
        return templateList;
    }

    /**
     * Decrypts the access token and password only when they are non-blank, so blank secrets stay
     * unset on the bean; the URL is set twice with the same value.
     */
    public static ProfileBean profileEntityToBean(ProfileEntity profileEntity) throws Exception {

        ProfileBean profileBean = new ProfileBean();
        profileBean.setID(profileEntity.getID());
        profileBean.setProfileName(profileEntity.getProfileName());
        profileBean.setUrl(profileEntity.getUrl());
        profileBean.setProfileType(profileEntity.getProfileType());
        profileBean.setUser(profileEntity.getUser());
        if(StringUtils.isNotBlank(profileEntity.getAccessToken())) {
            profileBean.setAccessToken(EncryptDecryptHelper.decryptText(profileEntity.getAccessToken(), profileEntity.getAccessToken()));
        }
        if(StringUtils.isNotBlank(profileEntity.getPassword())) {
            profileBean.setPassword((EncryptDecryptHelper.decryptText(profileEntity.getPassword(), profileEntity.getPassword())));
        }
        profileBean.setUrlParams(profileEntity.getUrlParams());
        profileBean.setUrl(profileEntity.getUrl());
        profileBean.setHeaderParams(profileEntity.getHeaderParams());
        return profileBean;
    }

    /**
     * Unlike profileEntityToBean, copies the password and access token exactly as stored, without
     * decrypting them.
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
     * Example: an unset or blank value returns defaultValue, "ON" returns true, and any other text
     * such as "yes" returns false. A read failure leaves the empty string and so also returns
     * defaultValue; a null defaultValue throws NullPointerException when unboxed.
     */
    public static boolean getConfigValue(BandanaManager bandanaManager, String bandanaKey, Boolean defaultValue){
        String configValue = "";
        try{
            configValue = (String) bandanaManager.getValue(new ConfluenceBandanaContext(),bandanaKey);
        }
        catch (Exception e){
            log.error("Unable to retrieve previous config settings.",e.getMessage());
        }

        if(StringUtils.isBlank(configValue)){
            return defaultValue;
        }
        else{
            return configValue.equalsIgnoreCase("on") ? true : false;
        }
    }
}
