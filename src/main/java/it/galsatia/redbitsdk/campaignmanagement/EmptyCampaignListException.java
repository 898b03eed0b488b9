/*
 * Checked exception with no state of its own beyond serialVersionUID; its four constructors pass
 * message and cause straight to Exception.
 */
package it.galsatia.redbitsdk.campaignmanagement;

public class EmptyCampaignListException extends Exception 
{
	private static final long serialVersionUID = -6505626795516114585L;

    public EmptyCampaignListException() {
        super();
    }

    public EmptyCampaignListException(String detailMessage) {
        super(detailMessage);
    }

    public EmptyCampaignListException(Throwable throwable) {
        super(throwable);
    }

    public EmptyCampaignListException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
