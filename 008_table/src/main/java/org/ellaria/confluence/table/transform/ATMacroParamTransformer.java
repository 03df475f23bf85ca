/*
 * Encrypts the password parameter of csv and json-table macros in stored page content. transform
 * reads the whole storage XHTML and makes a first pass with XhtmlContent.handleMacroDefinitions
 * only to learn whether any such macro is present. Only then does it make a second pass with
 * updateMacroDefinitions, which calls updateMacroDefinition on each macro. Storage is returned
 * unchanged when no matching macro exists or when macro parsing fails.
 */
package org.ellaria.confluence.table.transform;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.content.render.xhtml.transformers.Transformer;
import com.atlassian.confluence.xhtml.api.MacroDefinition;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.ellaria.confluence.scriptutil.EncryptDecryptHelper;

import static org.ellaria.confluence.table.util.Constants.CSV_MACRO_NAME;
import static org.ellaria.confluence.table.util.Constants.JSON_TABLE_MACRO_NAME;

public class ATMacroParamTransformer implements Transformer {

    private static final Logger log = LoggerFactory.getLogger(ATMacroParamTransformer.class);

    @ComponentImport
    private final XhtmlContent xhtmlContent;

    @Autowired
    public ATMacroParamTransformer(@ComponentImport final XhtmlContent xhtmlContent) {
        this.xhtmlContent = xhtmlContent;
    }

    /**
     * Returns the definition it was given, changed in place only for csv or json-table macros with
     * a non-empty password. The result of EncryptDecryptHelper.encryptText is written as both the
     * plain and the typed parameter, so both views of the macro hold the same value.
     */
    protected static MacroDefinition updateMacroDefinition(MacroDefinition macroDefinition) {

        // no change is needed
        if (!CSV_MACRO_NAME.equals(macroDefinition.getName()) && !JSON_TABLE_MACRO_NAME.equals(macroDefinition.getName())) {
            return macroDefinition;
        }

        Map<String, String> params = macroDefinition.getParameters();
        if (!params.containsKey("password") || StringUtils.isEmpty(params.get("password"))) {
            return macroDefinition;
        }

        String encryptedPassword = EncryptDecryptHelper.encryptText(params.get("password"), params.get("password"));

        // replace password with encrypted password
        macroDefinition.setParameter("password", encryptedPassword);
        macroDefinition.setTypedParameter("password", encryptedPassword);

        return macroDefinition;
    }

    @Override
    public String transform(final Reader reader, final ConversionContext context) throws XhtmlException {
        try {
            // Reads the reader to the end into one string. An IOException here is rethrown wrapped
            // in XhtmlException, while parse errors below are only logged.
            String storage = IOUtils.toString(reader);
            try {

                final List<String> macroNamesList = new ArrayList<>();

                // The list is filled from the callback and used only as a found-anything flag, so
                // pages without these macros skip the rewrite pass.
                xhtmlContent.handleMacroDefinitions(storage, context, macro -> {
                    if (CSV_MACRO_NAME.equals(macro.getName()) || JSON_TABLE_MACRO_NAME.equals(macro.getName())) {
                        macroNamesList.add(macro.getName());
                    }
                });

                if (macroNamesList.isEmpty()) {
                    return storage;
                }

                return xhtmlContent.updateMacroDefinitions(storage, context, ATMacroParamTransformer::updateMacroDefinition);
            } catch (XhtmlException e) {
                log.error("Could not complete XHTML transformation due to error: " + e.getMessage());
                //just fall through and save the current info
            }
            return storage;
        } catch (IOException e) {
            throw new XhtmlException(e);
        }
    }

}
