/*
 * Runs a command-line client built on JSAP: subclasses add their options in addParameters, getJsap
 * registers them once, and doWork splits and parses a command line, prints the usage when it is
 * wrong, and otherwise calls processAction and maps the outcome to an ExitCode. Every option
 * getter reads jsapResult, which doWork sets, so before a parse they yield "", false or the given
 * default. The run action turns each line of --file, with --common added and replacements applied,
 * into a command line for a fresh client from createClientForRun. That client shares this one's
 * streams, replace map and properties through cloneClient. Data an action produces goes to --file
 * or into the returned message through standardFinishNew.
 */
package org.ellaria.common.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.json.simple.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.ellaria.common.cli.objects.TrackingCounts;

import com.martiansoftware.jsap.FlaggedOption;
import com.martiansoftware.jsap.JSAP;
import com.martiansoftware.jsap.JSAPException;
import com.martiansoftware.jsap.JSAPResult;
import com.martiansoftware.jsap.Parameter;
import com.martiansoftware.jsap.Switch;

/**
 * A command-line client: its options (parsed with JSAP), its output, the run machinery for action
 * lines, and the exceptions and exit codes of an action.
 */
public abstract class CliClient extends Base {

    private static final Logger log = LoggerFactory.getLogger(CliClient.class);

    /** A problem on the client's side: a wrong option, a missing file, a failed check. */
    public static class ClientException extends Exception {
        private static final long serialVersionUID = 1L;

        public ClientException(String message) {
            super(message);
        }
    }

    /** An option's value is not valid, or a required option is missing. */
    public static class ParameterClientException extends ClientException {
        private static final long serialVersionUID = 1L;

        public ParameterClientException(String message) {
            super(message);
        }
    }

    /** The named thing does not exist or may not be seen. */
    public static class NotDefinedException extends ClientException {
        private static final long serialVersionUID = 1L;

        public NotDefinedException(String message) {
            super(message);
        }
    }

    /** A wait for the server ran out of time. */
    public static class TimeoutClientException extends ClientException {
        private static final long serialVersionUID = 1L;

        public TimeoutClientException(String message) {
            super(message);
        }
    }

    /** The action is not available for this kind of server. */
    public static class ClientSpecificException extends ClientException {
        private static final long serialVersionUID = 1L;

        public ClientSpecificException(String message) {
            super(message);
        }
    }

    /** The server answered a request with an error. */
    public static class RemoteRestException extends Exception {
        private static final long serialVersionUID = 1L;

        public RemoteRestException() {
            super();
        }

        public RemoteRestException(String message) {
            super(message);
        }
    }

    /** HTTP 404. */
    public static class RemoteResourceNotFoundException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteResourceNotFoundException(String message) {
            super(message);
        }
    }

    /** HTTP 403. */
    public static class RemoteDisallowedException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteDisallowedException(String message) {
            super(message);
        }
    }

    /** HTTP 400. */
    public static class RemoteInvalidRequestException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteInvalidRequestException(String message) {
            super(message);
        }
    }

    /** HTTP 500 and above. */
    public static class RemoteInternalServerErrorException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteInternalServerErrorException(String message) {
            super(message);
        }
    }

    /** HTTP 401, or a failed websudo login. */
    public static class RemoteNotAuthorizedException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteNotAuthorizedException(String message) {
            super(message);
        }
    }

    /** HTTP 429. */
    public static class RemoteRateLimitException extends RemoteRestException {
        private static final long serialVersionUID = 1L;

        public RemoteRateLimitException(String message) {
            super(message);
        }
    }

    /** What the program exits with. */
    public enum ExitCode {
        /**
         * Numeric process exit codes; doWork gives PARAMETER_ERROR for a wrong command line or a
         * ParameterClientException, REMOTE_ERROR for any RemoteRestException, and CLIENT_ERROR for
         * other failures.
         */
        SUCCESS(0), CLIENT_ERROR(1), PARAMETER_ERROR(2), REMOTE_ERROR(3);

        private final int value;

        ExitCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Built lazily by getJsap; while it is null, isParameter is false for every name.
     */
    protected JSAP jsap;
    /**
     * Set at the start of doWork(JSAPResult) and read by every option getter.
     */
    protected JSAPResult jsapResult;
    protected boolean verbose;
    protected boolean debug;
    protected String token;
    protected String address;
    protected List<Parameter> parameterList = new ArrayList<>();
    /**
     * Parsed from --options on first use and kept, so it reflects the command line that was parsed
     * when it was first asked for.
     */
    protected Map<String, String> optionMap;
    protected DateFormatHelper dateFormatHelper;
    /**
     * Set by cloneClient to the client that runs this one's action line; remote subclasses fall
     * back to its server, user and password when their own are empty.
     */
    protected CliClient parentClient;
    /** Whether the output file existed before this action wrote to it with append. */
    protected Boolean existingFileWithAppend;

    public CliClient() {
    }

    public CliClient(Base baseToInherit) {
        super(baseToInherit);
    }

    protected abstract String getClientName();

    /** Runs the action of the parsed command line and returns its message. */
    protected abstract String processAction() throws ClientException, RemoteRestException;

    /** Adds the options of this client to parameterList. */
    protected void addParameters() {
        addSwitch("help", "Prints the usage.");
        addOption("action", 'a', "Action to run: the name of an action method, for example getPage.");
        // The credential options of a subclass are added at this point, after action; the base
        // hook adds none.
        addParametersForCredentials();
        addSwitch("verbose", 'v', "Prints more about what happens.");
        addSwitch("debug", "Prints debugging data, such as the responses of the server.");
        addSwitch("quiet", "Prints less.");
        addSwitch("simulate", "Only prints the action lines that a run would do.");
        addSwitch("continue", "Goes on after a failure, or treats an existing item as success.");
        addSwitch("append", "Appends to the output file.");
        addOption("file", 'f', "File to read content or action lines from, or to write output to.");
        addOption("encoding", "Encoding of the files read and written.");
        addOption("common", "Parameters added to each action line of a run.");
        addOption("options", "List of name or name=value options, separated by commas.");
        addOption("findReplace", "List of find:replace pairs applied to text, separated by commas.");
        addOption("regex", "Regular expression that names or titles must match.");
        addOption("connectionTimeout", "Timeout of a connection in milliseconds.");
        addOption("outputFormat", "Output format: a number, higher gives more.");
    }

    protected void addParametersForCredentials() {
    }

    protected String getUserParameterDescriptionAtlassianCloud() {
        return "User's email address.";
    }

    protected String getTokenParameterDescriptionAtlassianCloud() {
        return "API token of the user, used in place of a password.";
    }

    protected void addOption(String name, String help) {
        addOption(name, JSAP.NO_SHORTFLAG, help);
    }

    protected void addOption(String name, char shortFlag, String help) {
        // No default and not required, so an absent option reads as null, which getString turns
        // into ""; required values are checked later by getRequiredString or verifyRequired
        // instead.
        parameterList.add(new FlaggedOption(name, JSAP.STRING_PARSER, JSAP.NO_DEFAULT, false, shortFlag, name, help));
    }

    protected void addSwitch(String name, String help) {
        addSwitch(name, JSAP.NO_SHORTFLAG, help);
    }

    protected void addSwitch(String name, char shortFlag, String help) {
        parameterList.add(new Switch(name, shortFlag, name, help));
    }

    public JSAP getJsap() throws ClientException {
        if (jsap == null) {
            jsap = new JSAP();
            // The list is rebuilt from addParameters here so that it holds exactly what is
            // registered; an id used twice makes registerParameter throw, and that becomes a
            // ClientException.
            parameterList.clear();
            addParameters();
            try {
                for (Parameter parameter : parameterList) {
                    jsap.registerParameter(parameter);
                }
            } catch (JSAPException e) {
                throw new ClientException("Invalid parameter definition: " + e.getMessage());
            }
        }
        return jsap;
    }

    /** Runs a command line, split at blanks outside double quotes; "" is an empty argument, such as --description "". */
    public ExitCode doWork(String commandLine) {
        // A double quote toggles quoting and marks an argument as started, so "" gives an empty
        // argument; for example --title "My page" --description "" yields --title, My page,
        // --description and an empty string. Quotes cannot be escaped, and text after an unclosed
        // quote runs to the end of the line as one argument.
        List<String> args = new ArrayList<>();
        StringBuilder arg = new StringBuilder();
        boolean quoted = false;
        boolean inArg = false;
        for (char c : commandLine.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                inArg = true;
            } else if (quoted || !Character.isWhitespace(c)) {
                arg.append(c);
                inArg = true;
            } else if (inArg) {
                args.add(arg.toString());
                arg.setLength(0);
                inArg = false;
            }
        }
        // Only whitespace ends an argument inside the loop, so the last one is added here.
        if (inArg) {
            args.add(arg.toString());
        }
        return doWork(args.toArray(new String[0]));
    }

    public ExitCode doWork(String[] args) {
        try {
            // Parse errors are not thrown; they are recorded in the result and handled by
            // doWork(JSAPResult).
            return doWork(getJsap().parse(args));
        } catch (ClientException e) {
            err.println(e.getMessage());
            return ExitCode.CLIENT_ERROR;
        }
    }

    /** Runs a parsed command line: a wrong one prints the usage, otherwise the action's message or error. */
    protected ExitCode doWork(JSAPResult result) {
        jsapResult = result;
        // Three cases show the usage: parse errors, --help, or no action given.
        if (!result.success() || result.getBoolean("help") || StringUtils.isBlank(getString("action"))) {
            for (java.util.Iterator<?> errors = result.getErrorMessageIterator(); errors.hasNext();) {
                err.println("Error: " + errors.next());
            }
            // The missing-action message appears only when JSAP reported nothing and --help was
            // not asked for, so it does not repeat an error already printed.
            if (StringUtils.isBlank(getString("action")) && result.success() && !result.getBoolean("help")) {
                err.println("Error: Parameter 'action' is required.");
            }
            err.println("Usage: " + getClientName() + " " + jsap.getUsage());
            err.println(jsap.getHelp());
            // Asking for help is a success; any other way into the usage is a parameter error.
            return result.getBoolean("help") ? ExitCode.SUCCESS : ExitCode.PARAMETER_ERROR;
        }
        // Set before processAction so that the action and its helpers already see --verbose and
        // --debug.
        setVerbose(result.getBoolean("verbose"));
        setDebug(result.getBoolean("debug"));
        try {
            String message = processAction();
            // A null message prints nothing, and --quiet hides the message without changing the
            // exit code.
            if (message != null && !result.getBoolean("quiet")) {
                out.println(message);
            }
            return ExitCode.SUCCESS;
        } catch (ParameterClientException e) {
            err.println(e.getMessage());
            return ExitCode.PARAMETER_ERROR;
        } catch (ClientException e) {
            err.println(e.getMessage());
            return ExitCode.CLIENT_ERROR;
        } catch (RemoteRestException e) {
            err.println("Remote error: " + e.getMessage());
            return ExitCode.REMOTE_ERROR;
        } catch (RuntimeException e) {
            // The stack trace goes only to the debug log; the user sees the exception's text.
            log.debug("Unexpected error", e);
            err.println("Unexpected error: " + e);
            return ExitCode.CLIENT_ERROR;
        }
    }

    public JSAPResult getJsapResult() {
        return jsapResult;
    }

    public PrintStream getOut() {
        return out;
    }

    public boolean getVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean getDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public CliClient getParentClient() {
        return parentClient;
    }

    /** Takes over the settings of another client, as a client made for one of its action lines. */
    public void cloneClient(CliClient client) {
        // These are assignments of the same objects, so replace-map entries and properties set
        // while running a line stay visible to this parent and to later lines.
        this.out = client.out;
        this.err = client.err;
        this.replaceMap = client.replaceMap;
        this.properties = client.properties;
        this.parentClient = client;
    }

    protected boolean isParameter(String name) {
        return jsap != null && jsap.getByID(name) != null;
    }

    /** The option's value, or "" when it was not given. */
    public String getString(String name) {
        // Returns "" before a parse, for an id that was never registered, and for a switch, whose
        // value is not a string.
        if (jsapResult == null || !isParameter(name) || jsap.getByID(name) instanceof Switch) {
            return "";
        }
        String value = jsapResult.getString(name);
        return value == null ? "" : value;
    }

    public String getString(String name, String defaultValue) {
        String value = getString(name);
        // An option given as "" counts as absent, so the default is returned.
        return value.equals("") ? defaultValue : value;
    }

    public String getStringOrNull(String name) {
        return getString(name, null);
    }

    public String getRequiredString(String name) throws ClientException {
        String value = getString(name);
        if (StringUtils.isBlank(value)) {
            // Blank values count as missing too, for example "  ".
            throw new ParameterClientException("Parameter '" + name + "' is required.");
        }
        return value;
    }

    /** One of the two options must be given. */
    public void verifyRequired(String name, String otherName) throws ClientException {
        if (StringUtils.isBlank(getString(name)) && StringUtils.isBlank(getString(otherName))) {
            throw new ParameterClientException("Parameter '" + name + "' or '" + otherName + "' is required.");
        }
    }

    /** The option as a number; -1 when it was not given. */
    public int getInteger(String name) {
        return getInteger(name, -1);
    }

    public int getInteger(String name, int defaultValue) {
        // Empty or non-numeric text gives the default: " 12 " gives 12, while "abc" through
        // getInteger(name) gives -1.
        return NumberUtils.toInt(getString(name).trim(), defaultValue);
    }

    public Long getLongOrNull(String name) {
        return CliUtils.getLong(getString(name), (Long) null);
    }

    public boolean getBoolean(String name) {
        // False unless the name is a registered switch that was given.
        return jsapResult != null && isParameter(name) && jsap.getByID(name) instanceof Switch && jsapResult.getBoolean(name);
    }

    /** The entries of the options list: name or name=value, separated by commas. */
    protected Map<String, String> getOptionMap() {
        if (optionMap == null) {
            optionMap = new LinkedHashMap<>();
            for (String entry : CsvUtilities.csvDataAsListWithSingleQuote(getString("options"))) {
                // Each entry is split at its first '=': the name is trimmed, the value is not. For
                // example "a=1,b,x=y=z" gives a → "1", b → "" and x → "y=z". The LinkedHashMap
                // keeps their order, and a repeated name keeps its last value.
                int pos = entry.indexOf('=');
                optionMap.put(pos < 0 ? entry.trim() : entry.substring(0, pos).trim(), pos < 0 ? "" : entry.substring(pos + 1));
            }
        }
        return optionMap;
    }

    /** Given in the options list, or a switch of that name given on the command line. */
    public boolean hasOption(String name) {
        // A switch given on the command line under the same name also counts as an option.
        return getOptionMap().containsKey(name) || getBoolean(name);
    }

    public boolean hasOptionWithValue(String name, String value) {
        // The value is compared without case, and a bare name matches only "".
        return getOptionMap().containsKey(name) && StringUtils.equalsIgnoreCase(getOptionMap().get(name), value);
    }

    /** The value given in the options list, or null. */
    public String getOptionValue(String name) {
        String value = getOptionMap().get(name);
        // A bare name, whose value is "", reads as having no value.
        return StringUtils.isEmpty(value) ? null : value;
    }

    public Map<String, String> getReplaceMap() {
        return replaceMap;
    }

    public Properties getProperties() {
        return properties;
    }

    /** Replaces @key@ by the values of the replace map, then applies the findReplace pairs. */
    public String findReplace(String text) {
        if (text == null) {
            return null;
        }
        // The replace map comes first, so the findReplace pairs see its results.
        String result = applyReplaceMap(text, replaceMap);
        for (String pair : CsvUtilities.csvDataAsListWithSingleQuote(getString("findReplace"))) {
            int pos = pair.indexOf(':');
            // Each pair splits at its first ':' and replaces literal text: "foo:bar" turns every
            // foo into bar, and "a:b:c" turns a into "b:c". A pair with no ':' or starting with
            // one is ignored.
            if (pos > 0) {
                result = result.replace(pair.substring(0, pos), pair.substring(pos + 1));
            }
        }
        return result;
    }

    /** Replaces @key@ by the values of the map. */
    public String applyReplaceMap(String text, Map<String, String> map) {
        String result = text;
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Null values are skipped. The entries are applied in the map's iteration order, which
            // for a HashMap such as the one Base creates is unspecified, so a value that itself
            // holds @other@ may or may not be replaced in turn.
            if (result != null && entry.getValue() != null) {
                result = result.replace("@" + entry.getKey() + "@", entry.getValue());
            }
        }
        return result;
    }

    public Pattern getRegexPattern() throws ClientException {
        String regex = getString("regex");
        try {
            // An empty --regex gives null, meaning no filter; a bad pattern becomes a parameter
            // error.
            return regex.equals("") ? null : Pattern.compile(regex);
        } catch (PatternSyntaxException e) {
            throw new ParameterClientException("Invalid regex: " + e.getMessage());
        }
    }

    /** Typographic double quotes, which wiki text may hold in place of plain ones. */
    public String getSpecialDoubleQuote() {
        // A regex character class of six typographic double-quote marks.
        return "[\u201C\u201D\u201E\u201F\u2033\u2036]";
    }

    /** An ampersand that starts no entity becomes &amp;amp;. */
    public String replaceAmpersand(String text) {
        // The lookahead leaves named, decimal and hex entities alone: "a & b" becomes "a &amp;amp;
        // b", while "&amp;amp;", "&amp;#38;" and "&amp;#x26;" stay as they are.
        return text == null ? null : text.replaceAll("&(?![a-zA-Z]+;|#[0-9]+;|#x[0-9a-fA-F]+;)", "&amp;");
    }

    public DateFormatHelper getDateFormatHelper() {
        if (dateFormatHelper == null) {
            dateFormatHelper = new DateFormatHelper();
        }
        return dateFormatHelper;
    }

    public JSONObject getJsonWithVerboseLogging(String text) throws ClientException {
        if (verbose) {
            // With --verbose the raw response is printed before it is parsed.
            out.println("JSON: " + text);
        }
        Object object = JsonUtils.getJsonObjectOrNullAsObject(text);
        // Anything but a JSON object, such as an array or unparsable text, fails; the message
        // holds at most 200 characters of the text.
        if (!(object instanceof JSONObject)) {
            throw new ClientException("Response is not a JSON object: " + StringUtils.abbreviate(text, 200));
        }
        return (JSONObject) object;
    }

    protected Charset getCharset(String encoding) throws ClientException {
        CliUtils.validateEncoding(encoding);
        // A blank encoding falls back to the platform default charset.
        return StringUtils.isBlank(encoding) ? Charset.defaultCharset() : Charset.forName(encoding);
    }

    public String getFileAsString(String fileName, String encoding) throws ClientException {
        return new String(getFileAsBytes(fileName), getCharset(encoding));
    }

    public byte[] getFileAsBytes(String fileName) throws ClientException {
        return getFileAsBytes(new File(fileName));
    }

    public byte[] getFileAsBytes(File file) throws ClientException {
        try {
            // The whole file is read into memory at once.
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new ClientException("Could not read file " + CliUtils.quoteString(file.getPath()) + ": " + e);
        }
    }

    /** The output file exists and --append was given: a CSV header is then left out. */
    public boolean isExistingFileWithAppend() {
        // Computed once and then cached: standardFinishNew asks before it writes, and after that
        // write the file exists, so a fresh check would answer differently.
        if (existingFileWithAppend == null) {
            existingFileWithAppend = getBoolean("append") && !getString("file").equals("") && new File(getString("file")).exists();
        }
        return existingFileWithAppend;
    }

    public String standardFinishNew(String message, String data) throws ClientException {
        // Null data means there is nothing to write, and the message is returned alone.
        return standardFinishNew(message, data != null, data == null ? null : new StringBuilder(data));
    }

    public String standardFinishNew(String message, StringBuilder data) throws ClientException {
        return standardFinishNew(message, data != null, data);
    }

    /** Writes the data to --file, or adds it to the message. */
    public String standardFinishNew(String message, boolean hasData, StringBuilder data) throws ClientException {
        String fileName = getString("file");
        if (!hasData || data == null) {
            return message;
        }
        if (fileName.equals("")) {
            // Without --file, the data follows the message after a newline.
            return message + "\n" + data;
        }
        boolean append = isExistingFileWithAppend();
        // The stream appends only when --append was given and the file already existed; otherwise
        // the file is created or overwritten.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(fileName, append), getCharset(getString("encoding")))) {
            writer.write(data.toString());
        } catch (IOException e) {
            throw new ClientException("Could not write file " + CliUtils.quoteString(fileName) + ": " + e);
        }
        return message + " written to file: " + new File(fileName).getAbsolutePath();
    }

    /** The lines of --file for a run, or one empty line that the common parameters fill. */
    public List<String> getRunFromLineList() throws ClientException {
        if (getString("file").equals("")) {
            // Without --file there is one empty line, which isActionLine accepts only when
            // --common is given, so the common parameters run once as an action line.
            return new ArrayList<>(Arrays.asList(""));
        }
        // Lines split at \n or \r\n; String.split drops trailing empty lines.
        return new ArrayList<>(Arrays.asList(getFileAsString(getString("file"), getString("encoding")).split("\\r?\\n")));
    }

    public boolean isActionLine(String line, boolean quiet) {
        return isActionLine(line, quiet, true);
    }

    /** Blank and # lines are no actions, but a blank line is one when the common parameters complete it. */
    public boolean isActionLine(String line, boolean quiet, boolean notFromFile) {
        String trimmed = StringUtils.trimToEmpty(line);
        if (trimmed.startsWith("#")) {
            // Comment lines are echoed only with --verbose and without --quiet.
            if (!quiet && verbose) {
                out.println(trimmed);
            }
            return false;
        }
        // A blank line from a file is always skipped, while one not from a file is an action when
        // --common is set.
        return !trimmed.equals("") || (notFromFile && !getString("common").equals(""));
    }

    public String updateLineWithCommon(String line) {
        String common = getString("common");
        // For example, the line "--action getPage" with common "--space X" becomes "--action
        // getPage --space X".
        return common.equals("") ? line : (StringUtils.trimToEmpty(line) + " " + common).trim();
    }

    /** A client of the same kind for one action line, sharing this client's settings. */
    protected abstract CliClient createClientForRun();

    /** Runs one action line like a command line; true when it succeeded. */
    public boolean doSingleRunLine(String line, boolean quiet, boolean simulate) {
        // A simulated line is printed even with --quiet, since printing is all a simulation does.
        if (!quiet || simulate) {
            out.println((simulate ? "Simulate: " : "Run: ") + line);
        }
        if (simulate) {
            return true;
        }
        // A new client for each line keeps parse state such as jsapResult, optionMap and
        // existingFileWithAppend from carrying over; cloneClient makes this client its parent.
        CliClient client = createClientForRun();
        client.cloneClient(this);
        return client.doWork(line) == ExitCode.SUCCESS;
    }

    /** The run action: each action line of --file, or the common parameters alone, until a line fails unless --continue. */
    public String run() throws ClientException {
        TrackingCounts tracking = new TrackingCounts();
        boolean quiet = getBoolean("quiet");
        for (String line : getRunFromLineList()) {
            String replacedLine = findReplace(line);
            // The check uses the line with replacements but without --common, while the run below
            // uses both. After the first failure, later lines are skipped unless --continue is
            // given. Only when there is no --file can a blank line count as an action.
            if ((tracking.noBad() || getBoolean("continue")) && isActionLine(replacedLine, quiet, getString("file").equals(""))) {
                if (doSingleRunLine(findReplace(updateLineWithCommon(line)), quiet, getBoolean("simulate"))) {
                    tracking.addGood();
                } else {
                    tracking.addBad();
                }
            }
        }
        return getRunActionCompletionMessage(tracking, quiet);
    }

    public String getRunActionCompletionMessage(TrackingCounts tracking, boolean quiet) throws ClientException {
        // Any failure throws, which doWork turns into CLIENT_ERROR; for example 2 failures and 3
        // successes give "2 actions failed, 3 actions were successful ".
        if (tracking.getBadCount() > 0) {
            throw new ClientException(tracking.getBadCount() + " actions failed"
                    + (tracking.getGoodCount() > 0 ? ", " + tracking.getGoodCount() + " actions were successful " : ""));
        }
        // With --quiet the leading newline is left out of the message.
        return (quiet ? "" : "\n") + "Run completed successfully. " + tracking.getGoodCount() + " actions were successful ";
    }
}
