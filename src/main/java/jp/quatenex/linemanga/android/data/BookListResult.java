/*
 * List of Item results that can also carry an author, a product, and nested lists of related and
 * same-author books.
 */
package jp.quatenex.linemanga.android.data;

public class BookListResult extends ResultList<Item> {
	private static final long serialVersionUID = -8843848358245449682L;
	/**
	 * The nested results are of this same type, so each one can carry further nested lists.
	 */
	private BookListResult mRelatedBooks;
	private BookListResult mSameAuthorBooks;
	private Author mAuthor;
	private Product mProduct;

	public Author getAuthor() {
		return mAuthor;
	}

	public Product getProduct() {
		return mProduct;
	}

	public BookListResult getRelatedBooks() {
		return mRelatedBooks;
	}

	public BookListResult getSameAuthorBooks() {
		return mSameAuthorBooks;
	}

	public boolean hasAuthor() {
		return mAuthor != null;
	}

	public boolean isPeriodic() {
		// False when no product has been set.
		return (mProduct != null ? mProduct.is_periodic : false);
	}

	public void setAuthor(Author author) {
		mAuthor = author;
	}

	public void setProduct(Product product) {
		mProduct = product;
	}

	public void setRelatedBooks(BookListResult relatedBooks) {
		mRelatedBooks = relatedBooks;
	}

	public void setSameAuthorBooks(BookListResult sameAuthorBooks) {
		mSameAuthorBooks = sameAuthorBooks;
	}

}
