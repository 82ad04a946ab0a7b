package cn.brivovia.gamemanagerhd.business.gift;

/**
 * Receives gift id batches after add, change or remove; callers may pass any number of ids,
 * including none.
 */
public interface GiftDataObserver {

	public static final String TYPE_BOOK_GIFT = "book_gift";
	public static final String TYPE_GIFT_HANDLE = "gift_handle";

	/**
	 * The data had been changed.
	 * @param ids The IDs of the data in changing
	 */
	public void onDataChange(long... ids);

	/**
	 * Event codes 0x11 to 0x13 correspond to the add, remove and change callbacks.
	 */
	public static final int EVENT_ADDED = 0x11;
	public static final int EVENT_REMOVED = 0x12;
	public static final int EVENT_CHANGED = 0x13;
	
	/**
	 * The data had been added.
	 * @param ids The IDs of the data in changing
	 */
	public void onDataAdd(long... ids);
	
	/**
	 * The data had been removed.
	 * @param ids The IDs of the data to change 
	 */
	public void onDataRemove(long... ids);
}
