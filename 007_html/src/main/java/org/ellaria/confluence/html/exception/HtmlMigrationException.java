package org.ellaria.confluence.html.exception;

/**
 * Checked exception for failures while migrating HTML macro content or configuration; callers must
 * catch or declare it, unlike a runtime exception.
 */
public class HtmlMigrationException extends Exception {

    /**
     * Fixed serial version so serialized instances stay compatible while the field layout of this
     * class is unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Default constructor.
     *
     */
    public HtmlMigrationException() {
        super();
    }
    
    /**
     * Constructor with a message.
     *
     * @param inMessage
     *            A message describing the item.
     */
    public HtmlMigrationException(final String inMessage) {
        super(inMessage);
    }

    /**
     * Constructor with a message and a throwable.
     *
     * @param inMessage
     *            Message describing the item.
     * @param inThrowable
     *            A throwable.
     */
    public HtmlMigrationException(final String inMessage, final Throwable inThrowable) {
        super(inMessage, inThrowable);
    }

    /**
     * Constructor with a throwable.
     *
     * @param inThrowable
     *            A throwable.
     */
    public HtmlMigrationException(final Throwable inThrowable) {
        super(inThrowable);
    }

}
