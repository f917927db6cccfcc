package kd.bos.ksql.formater;

/**
 * Options a caller passes to the translator.
 */
public class FormatOptions {

    private boolean saveColumnName2Context;

    /**
     * Whether real column names are saved to the formatter context.
     */
    public void setSaveColumnName2Context(boolean saveColumnName2Context) {
        this.saveColumnName2Context = saveColumnName2Context;
    }
}
