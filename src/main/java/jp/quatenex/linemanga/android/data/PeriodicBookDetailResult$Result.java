/*
 * Holds the single book of a periodic book detail response, with value-based equality, hashing and
 * text form.
 */
package jp.quatenex.linemanga.android.data;

public class PeriodicBookDetailResult$Result {

    private Book book;

    /**
     * equals consults this on the other object, so a subclass can opt out symmetrically.
     */
    protected boolean canEqual(Object other)
    {
        return other instanceof PeriodicBookDetailResult$Result;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(obj == this) return true;
        if(!(obj instanceof PeriodicBookDetailResult$Result)) return false;
        PeriodicBookDetailResult$Result other = (PeriodicBookDetailResult$Result)obj;
        if(!other.canEqual(this)) return false;
        Object this$book = getBook();
        Object other$book = other.getBook();
        // Books are compared with Book.equals, and two null books are equal.
        return this$book != null ? this$book.equals(other$book) : other$book == null;
    }

    public Book getBook()
    {
        return book;
    }
    
    @Override
    public int hashCode()
    {
        int result = 1;
        Object $book = getBook();
        // A null book gives 59.
        result = result * 59 + ($book != null ? $book.hashCode() : 0);
        return result;
    }
    
    public void setBook(Book book)
    {
        this.book = book;
    }
    
    /**
     * The response's isValid uses this to require a book.
     */
    public boolean hasBook() {
        return book != null;
    }
    
    @Override
    public String toString()
    {
        return (new StringBuilder())
            .append("PeriodicBookDetailResult.Result(book=")
            .append(getBook())
            .append(")")
            .toString();
    }
}
