/*
 * Serializable wrapper around one catalogue object that classifies it by runtime type into an
 * ItemType. Book, Product, IndiesBook and IndiesProduct each map to their own type; null or
 * anything else maps to UNKNOWN_TYPE, which isValid rejects.
 */
package jp.quatenex.linemanga.android.data;

import java.io.Serializable;

public class Item implements Serializable {

    private static final long serialVersionUID = 866113263334770014L;

    public Item(Object object) {
        mObject = object;
    }

    public ItemType getItemType() {
        if (mObject == null) {
            return ItemType.UNKNOWN_TYPE;
        } else if (mObject instanceof Book) {
            return ItemType.BOOK;
        } else if (mObject instanceof Product) {
            return ItemType.PRODUCT;
        } else if (mObject instanceof IndiesBook) {
            return ItemType.INDIES_BOOK;
        } else if (mObject instanceof IndiesProduct) {
            return ItemType.INDIES_PRODUCT;
        }
        return ItemType.UNKNOWN_TYPE;
    }

    public boolean isValid() {
        return !ItemType.UNKNOWN_TYPE.equals(getItemType());
    }

    /**
     * Creates an item holding only an id; returns null for types other than BOOK and PRODUCT.
     */
    @Deprecated
    public static Item createItemFromItemTypeAndId(ItemType itemType, String itemId) {
        Item newItem = null;
        // A null itemType throws NullPointerException here, as switching on a null enum does; any
        // type other than BOOK or PRODUCT falls to default and yields null.
        switch (itemType) {
            case BOOK:
                Book book = new Book();
                book.id = itemId;
                newItem = new Item(book);
                break;
            case PRODUCT:
                Product product = new Product();
                product.id = itemId;
                newItem = new Item(product);
                break;
            default:
                break;
        }
        return newItem;
    }

    public Object getItem() {
        return mObject;
    }

    /**
     * Declared as Object, so serializing an Item only succeeds when the wrapped object is itself
     * Serializable.
     */
    private Object mObject;
}
