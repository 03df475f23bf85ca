/*
 * Holds two results as strings, an unmigrated-macro count and an elapsed time, so callers format
 * the numbers before setting them; both read null until set.
 */
package org.ellaria.confluence.html.bean;

public class PreMigrationCheckBean
{

    private String noOfUnmigratedMacros;
    private String timeTakenInMilis;
    
    
    public String getNoOfUnmigratedMacros() {
        return noOfUnmigratedMacros;
    }
    public void setNoOfUnmigratedMacros(String noOfUnmigratedMacros) {
        this.noOfUnmigratedMacros = noOfUnmigratedMacros;
    }
    public String getTimeTakenInMilis() {
        return timeTakenInMilis;
    }
    public void setTimeTakenInMilis(String timeTaken) {
        this.timeTakenInMilis = timeTaken;
    }
    
}
