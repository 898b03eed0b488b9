/*
 * Checked exception with no message or cause, built only through its no-argument constructor.
 */
package it.galsatia.redbitsdk.campaignmanagement;

public class NoPicFileCachedException extends Exception {
	
	private static final long serialVersionUID = 3401038029881874339L;

	public NoPicFileCachedException() {
        super();
    }

}
