/*
 * Holds the book list from an indies product response, with value-based equality, hashing and text
 * form.
 */
package jp.quatenex.linemanga.android.data;

import java.util.List;

public class IndiesProductBookListResult$Result {
    private List<IndiesBook> books;

    /**
     * equals checks this on the other object, so a subclass can refuse equality symmetrically.
     */
    protected boolean canEqual(Object other)
    {
        return other instanceof IndiesProductBookListResult$Result;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if(obj == this) return true;
        if(!(obj instanceof IndiesProductBookListResult$Result)) return false;
        IndiesProductBookListResult$Result other = (IndiesProductBookListResult$Result)obj;
        if(!other.canEqual(this)) return false;
        Object this$books = getBooks();
        Object other$books = other.getBooks();
        // Lists compare element by element through List.equals, and two null lists are equal.
        return this$books != null ? this$books.equals(other$books) : other$books == null;
    }

    public List<IndiesBook> getBooks()
    {
        return books;
    }

    public boolean hasBooks()
    {
        // False for a null list and for an empty one.
        return books != null && books.size() > 0;
    }
    
    @Override
    public int hashCode()
    {
        int result = 1;
        Object $books = getBooks();
        // A null list hashes to 59.
        result = result * 59 + ($books != null ? $books.hashCode() : 0);
        return result;
    }

    public void setBooks(List<IndiesBook> books)
    {
        this.books = books;
    }

    @Override
    public String toString()
    {
        // For example, an empty list gives IndiesProductBookListResult.Result(books=[]).
        return (new StringBuilder())
            .append("IndiesProductBookListResult.Result(books=")
            .append(getBooks())
            .append(")")
            .toString();
    }
}
