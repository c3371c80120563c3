package no.ob.common.menu;

/**
 * Implemented by the activity that opens a MenuDialog; told of the item picked.
 */
public interface MenuSelect {
	void selected(ItemView view);
}
