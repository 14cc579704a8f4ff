/*
 * Stand-in for the graphics framework's IlvPermanentInteractorInterface: an interactor that
 * either stays on its view after its action (permanent) or removes itself from the view's
 * interactor stack once done. It holds only the members the maps library implements.
 */
package ilog.views.interactor;

public interface IlvPermanentInteractorInterface {

    /** Tells whether the interactor stays on the view after its action. */
    boolean isPermanent();

    /** Sets whether the interactor stays on the view after its action. */
    void setPermanent(boolean permanent);
}
