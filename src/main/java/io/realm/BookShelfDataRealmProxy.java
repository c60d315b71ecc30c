/*
 * Maps the BookShelfData model onto a 32-column Realm table named class_BookShelfData. Each
 * overridden accessor reads or writes one column, using a column index held in a
 * BookShelfDataColumnInfo. initTable creates the table when it is absent. validateTable checks an
 * existing table field by field against the same layout and throws RealmMigrationNeededException
 * on the first mismatch; if every field passes, it returns the index holder. copyOrUpdate moves a
 * plain object into a Realm by overwriting the row whose id matches or by inserting a new one, and
 * createDetachedCopy fills a plain BookShelfData from a proxy. equals and hashCode work only from
 * values obtained through b and a, never from field contents.
 */
package io.realm;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.quatenex.linemanga.android.realm.object.BookShelfData;

/**
 * Several accessor names differ from the column they use. For example, getNotes reads filepath,
 * getTimestamp reads targetBookSize and getDrmType reads viewerType. The column an accessor
 * touches is fixed only by the columnInfo field it passes, so check that field rather than the
 * method name when changing one.
 */
public class BookShelfDataRealmProxy extends BookShelfData
        implements RealmObjectProxy {

    /**
     * Lists the 32 column names in the order initTable adds them and BookShelfDataColumnInfo
     * resolves them. Adding a field means keeping this list, initTable, validateTable's count and
     * loop bound, the index holder, the accessors, both copyOrUpdate branches, createDetachedCopy
     * and toString in step.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> fieldNames = new ArrayList<String>();
        fieldNames.add("id");
        fieldNames.add("bookShelfIndexId");
        fieldNames.add("authorName");
        fieldNames.add("bonusCoin");
        fieldNames.add("downloaded");
        fieldNames.add("explanation");
        fieldNames.add("filepath");
        fieldNames.add("genreId");
        fieldNames.add("productName");
        fieldNames.add("productId");
        fieldNames.add("sellingPrice");
        fieldNames.add("thumbnailUrl");
        fieldNames.add("thumbnailPath");
        fieldNames.add("volume");
        fieldNames.add("fixedTerm");
        fieldNames.add("name");
        fieldNames.add("nextBookJson");
        fieldNames.add("bookUniqueId");
        fieldNames.add("targetBookSize");
        fieldNames.add("seriesId");
        fieldNames.add("seriesName");
        fieldNames.add("seriesRow");
        fieldNames.add("buyEpoch");
        fieldNames.add("buyEpochForSeriesSort");
        fieldNames.add("productReading");
        fieldNames.add("enableChangeWayOfRead");
        fieldNames.add("wayOfRead");
        fieldNames.add("contentId");
        fieldNames.add("currentProgress");
        fieldNames.add("isLightNovel");
        fieldNames.add("isDownloadMode");
        fieldNames.add("viewerType");
        // Wrapped with Collections.unmodifiableList, so any add or remove on FIELD_NAMES throws
        // UnsupportedOperationException and the list can be shared as is.
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Set once in the constructor and read by every accessor. Each accessor passes one of its long
     * fields as the column index, so indices resolved from a differently laid out table would make
     * the accessors read the wrong columns.
     */
    private final BookShelfDataColumnInfo columnInfo;

    /**
     * The argument is cast to BookShelfDataColumnInfo, so any other ColumnInfo subtype fails here
     * with ClassCastException rather than on first field access. copyOrUpdate supplies the value
     * from realm.g.a(BookShelfData.class).
     */
    BookShelfDataRealmProxy(ColumnInfo columnInfo) {
        this.columnInfo = (BookShelfDataColumnInfo) columnInfo;
    }

    @Override
    public final String getId() {
        // Like every accessor in this class, this one calls b.d() before it uses a. The string
        // comes from the column resolved for the name id.
        b.d();
        return a.h(columnInfo.idColumnIndex);
    }

    @Override
    public final void setId(String value) {
        b.d();
        // Unlike the other string setters, this one rejects null with IllegalArgumentException
        // instead of passing it to a.m. That matches initTable creating id with false as its third
        // argument and validateTable refusing a table where table.a reports true for this column.
        if (value == null) {
            throw new IllegalArgumentException("Trying to set non-nullable field id to null.");
        }
        a.a(columnInfo.idColumnIndex, value);
    }

    @Override
    public final String getProductKey() {
        b.d();
        // Reads the column named bookShelfIndexId, not one named after the accessor, and toString
        // prints it under the bookShelfIndexId label.
        return a.h(columnInfo.bookShelfIndexIdColumnIndex);
    }

    @Override
    public final void setProductKey(String value) {
        b.d();
        // A null value goes to a.m with the column index and the method returns early, so a.a is
        // never called with null. Every nullable setter below uses this same split between a.m and
        // a.a.
        if (value == null) {
            a.m(columnInfo.bookShelfIndexIdColumnIndex);
            return;
        }
        a.a(columnInfo.bookShelfIndexIdColumnIndex, value);
    }

    @Override
    public final String getAuthorName() {
        b.d();
        // Returns whatever a.h yields for the authorName column, which initTable creates with true
        // as its third argument, the same as bookShelfIndexId.
        return a.h(columnInfo.authorNameColumnIndex);
    }

    @Override
    public final void setAuthorName(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.authorNameColumnIndex);
            return;
        }
        a.a(columnInfo.authorNameColumnIndex, value);
    }

    @Override
    public final int getBonusCoin() {
        b.d();
        // a.c returns a long, which is narrowed to int here. By Java's conversion rules a stored
        // value outside the int range keeps only its low 32 bits, so 4294967297 would read back as
        // 1. The other int getters below narrow the same way.
        return (int) a.c(columnInfo.bonusCoinColumnIndex);
    }

    @Override
    public final void setBonusCoin(int value) {
        b.d();
        // The int widens to long in the call. There is no null branch because the parameter is
        // primitive and initTable creates bonusCoin with false.
        a.a(columnInfo.bonusCoinColumnIndex, value);
    }

    @Override
    public final boolean getFlag() {
        b.d();
        // Backed by the BOOLEAN column named downloaded. Since that column is created with false,
        // the value is read without an a.l check, unlike the boxed getters further down.
        return a.d(columnInfo.downloadedColumnIndex);
    }

    @Override
    public final void setFlag(boolean value) {
        b.d();
        // Writes the downloaded column. No null case exists for a primitive boolean parameter.
        a.a(columnInfo.downloadedColumnIndex, value);
    }

    @Override
    public final String getExplanation() {
        b.d();
        // Reads the explanation column, one of the twenty columns initTable creates with true as
        // its third argument.
        return a.h(columnInfo.explanationColumnIndex);
    }

    @Override
    public final void setExplanation(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.explanationColumnIndex);
            return;
        }
        a.a(columnInfo.explanationColumnIndex, value);
    }

    @Override
    public final String getNotes() {
        b.d();
        // Reads the column named filepath, whatever the accessor name suggests, and toString
        // labels it filepath.
        return a.h(columnInfo.filepathColumnIndex);
    }

    @Override
    public final void setNotes(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.filepathColumnIndex);
            return;
        }
        a.a(columnInfo.filepathColumnIndex, value);
    }

    @Override
    public final String getGenreId() {
        b.d();
        // Reads genreId as a string. Nothing here parses or checks its content.
        return a.h(columnInfo.genreIdColumnIndex);
    }

    @Override
    public final void setGenreId(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.genreIdColumnIndex);
            return;
        }
        a.a(columnInfo.genreIdColumnIndex, value);
    }

    @Override
    public final String getProductName() {
        b.d();
        // Reads the productName column, which is separate from productId two accessors below.
        return a.h(columnInfo.productNameColumnIndex);
    }

    @Override
    public final void setProductName(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.productNameColumnIndex);
            return;
        }
        a.a(columnInfo.productNameColumnIndex, value);
    }

    @Override
    public final String getProductId() {
        b.d();
        // Reads productId, a nullable STRING column distinct from the id column.
        return a.h(columnInfo.productIdColumnIndex);
    }

    @Override
    public final void setProductId(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.productIdColumnIndex);
            return;
        }
        a.a(columnInfo.productIdColumnIndex, value);
    }

    @Override
    public final int getSellingPrice() {
        b.d();
        // sellingPrice is narrowed from long to int exactly as bonusCoin is.
        return (int) a.c(columnInfo.sellingPriceColumnIndex);
    }

    @Override
    public final void setSellingPrice(int value) {
        b.d();
        a.a(columnInfo.sellingPriceColumnIndex, value);
    }

    @Override
    public final String getThumbnail() {
        b.d();
        // Reads the thumbnailUrl column. The next accessor pair uses thumbnailPath, so the two
        // index fields sit side by side and are easy to swap by mistake.
        return a.h(columnInfo.thumbnailUrlColumnIndex);
    }

    @Override
    public final void setThumbnail(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.thumbnailUrlColumnIndex);
            return;
        }
        a.a(columnInfo.thumbnailUrlColumnIndex, value);
    }

    @Override
    public final String getExtraText() {
        b.d();
        // Reads the column named thumbnailPath.
        return a.h(columnInfo.thumbnailPathColumnIndex);
    }

    @Override
    public final void setExtraText(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.thumbnailPathColumnIndex);
            return;
        }
        a.a(columnInfo.thumbnailPathColumnIndex, value);
    }

    @Override
    public final int getVolume() {
        b.d();
        // volume comes from an INTEGER column created with false, so it is never null and is
        // narrowed to int.
        return (int) a.c(columnInfo.volumeColumnIndex);
    }

    @Override
    public final void setVolume(int value) {
        b.d();
        a.a(columnInfo.volumeColumnIndex, value);
    }

    @Override
    public final String getFixedTerm() {
        b.d();
        // fixedTerm is stored as a nullable string, not as a number or a date column.
        return a.h(columnInfo.fixedTermColumnIndex);
    }

    @Override
    public final void setFixedTerm(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.fixedTermColumnIndex);
            return;
        }
        a.a(columnInfo.fixedTermColumnIndex, value);
    }

    @Override
    public final String getName() {
        b.d();
        // Reads the name column, which is distinct from productName and seriesName.
        return a.h(columnInfo.nameColumnIndex);
    }

    @Override
    public final void setName(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.nameColumnIndex);
            return;
        }
        a.a(columnInfo.nameColumnIndex, value);
    }

    @Override
    public final String getNextBookJson() {
        b.d();
        // Returns the stored text of nextBookJson as is. No JSON parsing happens here.
        return a.h(columnInfo.nextBookJsonColumnIndex);
    }

    @Override
    public final void setNextBookJson(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.nextBookJsonColumnIndex);
            return;
        }
        a.a(columnInfo.nextBookJsonColumnIndex, value);
    }

    @Override
    public final String getBookUniqueId() {
        b.d();
        // Reads bookUniqueId, a nullable string that has none of the extra key checks
        // validateTable applies to id.
        return a.h(columnInfo.bookUniqueIdColumnIndex);
    }

    @Override
    public final void setBookUniqueId(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.bookUniqueIdColumnIndex);
            return;
        }
        a.a(columnInfo.bookUniqueIdColumnIndex, value);
    }

    @Override
    public final long getTimestamp() {
        b.d();
        // Reads the INTEGER column targetBookSize and returns the full long without narrowing. It
        // is the only numeric getter here that does so, and validateTable's message names the type
        // long for it.
        return a.c(columnInfo.targetBookSizeColumnIndex);
    }

    @Override
    public final void setTimestamp(long value) {
        b.d();
        // Writes the whole 64-bit value, so it round-trips unchanged through getTimestamp.
        a.a(columnInfo.targetBookSizeColumnIndex, value);
    }

    @Override
    public final String getSeriesId() {
        b.d();
        // Reads seriesId, which is stored as a nullable string.
        return a.h(columnInfo.seriesIdColumnIndex);
    }

    @Override
    public final void setSeriesId(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.seriesIdColumnIndex);
            return;
        }
        a.a(columnInfo.seriesIdColumnIndex, value);
    }

    @Override
    public final String getSeriesName() {
        b.d();
        // Reads the nullable seriesName column.
        return a.h(columnInfo.seriesNameColumnIndex);
    }

    @Override
    public final void setSeriesName(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.seriesNameColumnIndex);
            return;
        }
        a.a(columnInfo.seriesNameColumnIndex, value);
    }

    @Override
    public final int getSeriesRow() {
        b.d();
        // seriesRow is a non-null INTEGER column read back as int.
        return (int) a.c(columnInfo.seriesRowColumnIndex);
    }

    @Override
    public final void setSeriesRow(int value) {
        b.d();
        a.a(columnInfo.seriesRowColumnIndex, value);
    }

    @Override
    public final int getBuyEpoch() {
        b.d();
        // buyEpoch is held as an int, so it follows the same narrowing rule as bonusCoin.
        return (int) a.c(columnInfo.buyEpochColumnIndex);
    }

    @Override
    public final void setBuyEpoch(int value) {
        b.d();
        a.a(columnInfo.buyEpochColumnIndex, value);
    }

    @Override
    public final int getBuyEpochAlt() {
        b.d();
        // Reads the column named buyEpochForSeriesSort, a separate column from buyEpoch.
        return (int) a.c(columnInfo.buyEpochForSeriesSortColumnIndex);
    }

    @Override
    public final void setBuyEpochAlt(int value) {
        b.d();
        a.a(columnInfo.buyEpochForSeriesSortColumnIndex, value);
    }

    @Override
    public final String getProductReading() {
        b.d();
        // Reads productReading, another nullable string column.
        return a.h(columnInfo.productReadingColumnIndex);
    }

    @Override
    public final void setProductReading(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.productReadingColumnIndex);
            return;
        }
        a.a(columnInfo.productReadingColumnIndex, value);
    }

    @Override
    public final Boolean getEnableChangeWayOfRead() {
        b.d();
        // a.l is consulted first, so a cleared column yields null rather than false. This boxed
        // pattern covers enableChangeWayOfRead, wayOfRead and isLightNovel, the only non-string
        // columns initTable creates with true.
        if (a.l(columnInfo.enableChangeWayOfReadColumnIndex)) {
            return null;
        }
        return a.d(columnInfo.enableChangeWayOfReadColumnIndex);
    }

    @Override
    public final void setEnableChangeWayOfRead(Boolean value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.enableChangeWayOfReadColumnIndex);
            return;
        }
        // booleanValue() runs only after the null check, so unboxing cannot throw
        // NullPointerException here.
        a.a(columnInfo.enableChangeWayOfReadColumnIndex, value.booleanValue());
    }

    @Override
    public final Integer getWayOfRead() {
        b.d();
        // Same null-first order as the Boolean getter. Without it, a cleared wayOfRead would be
        // read through a.c as a number.
        if (a.l(columnInfo.wayOfReadColumnIndex)) {
            return null;
        }
        // The narrowed int is autoboxed to Integer on return.
        return (int) a.c(columnInfo.wayOfReadColumnIndex);
    }

    @Override
    public final void setWayOfRead(Integer value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.wayOfReadColumnIndex);
            return;
        }
        // intValue() widens to long for the call. A null value never reaches this line.
        a.a(columnInfo.wayOfReadColumnIndex, value.intValue());
    }

    @Override
    public final String getLegacyText() {
        b.d();
        // Reads the column named contentId.
        return a.h(columnInfo.contentIdColumnIndex);
    }

    @Override
    public final void setLegacyText(String value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.contentIdColumnIndex);
            return;
        }
        a.a(columnInfo.contentIdColumnIndex, value);
    }

    @Override
    public final int getLegacyCount() {
        b.d();
        // Reads the column named currentProgress. It is non-null and narrowed to int like the
        // other int getters.
        return (int) a.c(columnInfo.currentProgressColumnIndex);
    }

    @Override
    public final void setLegacyCount(int value) {
        b.d();
        a.a(columnInfo.currentProgressColumnIndex, value);
    }

    @Override
    public final Boolean getLightNovel() {
        b.d();
        if (a.l(columnInfo.isLightNovelColumnIndex)) {
            return null;
        }
        // Reads the column named isLightNovel, returning null when a.l reports it cleared.
        return a.d(columnInfo.isLightNovelColumnIndex);
    }

    @Override
    public final void setLightNovel(Boolean value) {
        b.d();
        if (value == null) {
            a.m(columnInfo.isLightNovelColumnIndex);
            return;
        }
        a.a(columnInfo.isLightNovelColumnIndex, value.booleanValue());
    }

    @Override
    public final boolean getLegacyFlag() {
        b.d();
        // Reads the column named isDownloadMode. It has the same BOOLEAN type as isLightNovel but
        // is not nullable, so it returns a primitive.
        return a.d(columnInfo.isDownloadModeColumnIndex);
    }

    @Override
    public final void setLegacyFlag(boolean value) {
        b.d();
        a.a(columnInfo.isDownloadModeColumnIndex, value);
    }

    @Override
    public final int getDrmType() {
        b.d();
        // Reads the column named viewerType, narrowed to int.
        return (int) a.c(columnInfo.viewerTypeColumnIndex);
    }

    @Override
    public final void setDrmType(int value) {
        b.d();
        a.a(columnInfo.viewerTypeColumnIndex, value);
    }

    /**
     * Builds the table only when transaction.a returns false for class_BookShelfData. Otherwise
     * the table comes from transaction.b with no column checks at all, so a table with an old
     * layout passes through here unverified.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_BookShelfData")) {
            Table table = transaction.b("class_BookShelfData");
            // The third argument is true for exactly the twenty columns whose setters route null
            // to a.m, and false for id and the primitive-backed columns. validateTable tests each
            // column against this same split through table.a(index).
            table.a(RealmFieldType.STRING, "id", false);
            table.a(RealmFieldType.STRING, "bookShelfIndexId", true);
            table.a(RealmFieldType.STRING, "authorName", true);
            table.a(RealmFieldType.INTEGER, "bonusCoin", false);
            table.a(RealmFieldType.BOOLEAN, "downloaded", false);
            table.a(RealmFieldType.STRING, "explanation", true);
            table.a(RealmFieldType.STRING, "filepath", true);
            table.a(RealmFieldType.STRING, "genreId", true);
            table.a(RealmFieldType.STRING, "productName", true);
            table.a(RealmFieldType.STRING, "productId", true);
            table.a(RealmFieldType.INTEGER, "sellingPrice", false);
            table.a(RealmFieldType.STRING, "thumbnailUrl", true);
            table.a(RealmFieldType.STRING, "thumbnailPath", true);
            table.a(RealmFieldType.INTEGER, "volume", false);
            table.a(RealmFieldType.STRING, "fixedTerm", true);
            table.a(RealmFieldType.STRING, "name", true);
            table.a(RealmFieldType.STRING, "nextBookJson", true);
            table.a(RealmFieldType.STRING, "bookUniqueId", true);
            table.a(RealmFieldType.INTEGER, "targetBookSize", false);
            table.a(RealmFieldType.STRING, "seriesId", true);
            table.a(RealmFieldType.STRING, "seriesName", true);
            table.a(RealmFieldType.INTEGER, "seriesRow", false);
            table.a(RealmFieldType.INTEGER, "buyEpoch", false);
            table.a(RealmFieldType.INTEGER, "buyEpochForSeriesSort", false);
            table.a(RealmFieldType.STRING, "productReading", true);
            table.a(RealmFieldType.BOOLEAN, "enableChangeWayOfRead", true);
            table.a(RealmFieldType.INTEGER, "wayOfRead", true);
            table.a(RealmFieldType.STRING, "contentId", true);
            table.a(RealmFieldType.INTEGER, "currentProgress", false);
            table.a(RealmFieldType.BOOLEAN, "isLightNovel", true);
            table.a(RealmFieldType.BOOLEAN, "isDownloadMode", false);
            table.a(RealmFieldType.INTEGER, "viewerType", false);
            // Both calls run after all 32 columns exist and name only id. validateTable's extra
            // checks on id (table.e() against table.a("id"), and table.j) apply to no other
            // column.
            table.i(table.a("id"));
            table.b("id");
            return table;
        }
        return transaction.b("class_BookShelfData");
    }

    /**
     * Checks run in a fixed order: table presence, then the exact column count, then presence,
     * RealmFieldType and nullability for each of the 32 names, with two extra checks on id. The
     * first failure throws RealmMigrationNeededException carrying transaction.c.a, so each call
     * reports at most one problem.
     */
    public static BookShelfDataColumnInfo validateTable(ImplicitTransaction transaction) {
        if (!transaction.a("class_BookShelfData")) {
            throw new RealmMigrationNeededException(transaction.c.a, "The BookShelfData class is missing from the schema for this Realm.");
        }
        Table table = transaction.b("class_BookShelfData");
        // The count must match exactly, so an extra column fails just as a missing one does. A
        // table with 33 columns stops here with "expected 32 but was 33" before any name is
        // examined.
        if (table.c() != 32) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field count does not match - expected 32 but was " + table.c());
        }
        // Maps each column name to its RealmFieldType for indices 0 to 31, a bound that is safe
        // only because of the count check above. Because this is a HashMap, a repeated name keeps
        // the type of the later index.
        Map<String, RealmFieldType> columnTypes = new HashMap<String, RealmFieldType>();
        for (long i = 0; i < 32; i++) {
            columnTypes.put(table.b(i), table.c(i));
        }

        // The index holder is built before the per-field checks, so a(path, table, ...) runs for
        // every name first. The nullability tests below then use its indices, not the loop
        // positions.
        final BookShelfDataColumnInfo columnInfo = new BookShelfDataColumnInfo(transaction.c.a, table);

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'id' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        // Types are looked up by name, so column order does not matter to these checks. Only
        // names, types and nullability do.
        if (columnTypes.get("id") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'id' in existing Realm file.");
        }
        // For id and the primitive-backed columns, a true result from table.a(index) is the
        // failure. For the nullable columns the test is the other way round.
        if (table.a(columnInfo.idColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'id' does support null values in the existing Realm file. Remove @Required or @PrimaryKey from field 'id' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }
        // id must be the column table.e() returns, and copyOrUpdate uses the same table.e() result
        // as its lookup column.
        if (table.e() != table.a("id")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Primary key not defined for field 'id' in existing Realm file. Add @PrimaryKey.");
        }
        if (!table.j(table.a("id"))) {
            throw new RealmMigrationNeededException(transaction.c.a, "Index not defined for field 'id' in existing Realm file. Either set @Index or migrate using io.realm.internal.Table.removeSearchIndex().");
        }

        if (!columnTypes.containsKey("bookShelfIndexId")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'bookShelfIndexId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("bookShelfIndexId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'bookShelfIndexId' in existing Realm file.");
        }
        // From here, each of the 31 remaining fields goes through the same three-step block. Only
        // the expected type and the direction of the table.a(index) test change from field to
        // field.
        if (!table.a(columnInfo.bookShelfIndexIdColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'bookShelfIndexId' is required. Either set @Required to field 'bookShelfIndexId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("authorName")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'authorName' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("authorName") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'authorName' in existing Realm file.");
        }
        if (!table.a(columnInfo.authorNameColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'authorName' is required. Either set @Required to field 'authorName' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("bonusCoin")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'bonusCoin' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        // INTEGER is the expected type for int and long fields alike. Only the text in the
        // messages ('int', 'long' or 'Integer') differs.
        if (columnTypes.get("bonusCoin") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'bonusCoin' in existing Realm file.");
        }
        if (table.a(columnInfo.bonusCoinColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'bonusCoin' does support null values in the existing Realm file. Use corresponding boxed type for field 'bonusCoin' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("downloaded")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'downloaded' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("downloaded") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'boolean' for field 'downloaded' in existing Realm file.");
        }
        // downloaded is BOOLEAN and must not accept null, matching its primitive getter and
        // setter.
        if (table.a(columnInfo.downloadedColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'downloaded' does support null values in the existing Realm file. Use corresponding boxed type for field 'downloaded' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("explanation")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'explanation' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("explanation") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'explanation' in existing Realm file.");
        }
        // explanation must accept null, matching the a.m branch in setExplanation.
        if (!table.a(columnInfo.explanationColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'explanation' is required. Either set @Required to field 'explanation' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("filepath")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'filepath' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("filepath") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'filepath' in existing Realm file.");
        }
        if (!table.a(columnInfo.filepathColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'filepath' is required. Either set @Required to field 'filepath' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("genreId")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'genreId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("genreId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'genreId' in existing Realm file.");
        }
        if (!table.a(columnInfo.genreIdColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'genreId' is required. Either set @Required to field 'genreId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("productName")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'productName' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("productName") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'productName' in existing Realm file.");
        }
        if (!table.a(columnInfo.productNameColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'productName' is required. Either set @Required to field 'productName' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("productId")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'productId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("productId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'productId' in existing Realm file.");
        }
        if (!table.a(columnInfo.productIdColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'productId' is required. Either set @Required to field 'productId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("sellingPrice")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'sellingPrice' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("sellingPrice") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'sellingPrice' in existing Realm file.");
        }
        if (table.a(columnInfo.sellingPriceColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'sellingPrice' does support null values in the existing Realm file. Use corresponding boxed type for field 'sellingPrice' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("thumbnailUrl")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'thumbnailUrl' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("thumbnailUrl") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'thumbnailUrl' in existing Realm file.");
        }
        if (!table.a(columnInfo.thumbnailUrlColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'thumbnailUrl' is required. Either set @Required to field 'thumbnailUrl' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("thumbnailPath")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'thumbnailPath' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("thumbnailPath") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'thumbnailPath' in existing Realm file.");
        }
        if (!table.a(columnInfo.thumbnailPathColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'thumbnailPath' is required. Either set @Required to field 'thumbnailPath' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("volume")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'volume' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("volume") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'volume' in existing Realm file.");
        }
        // volume backs a primitive int, so a column that accepts null fails here.
        if (table.a(columnInfo.volumeColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'volume' does support null values in the existing Realm file. Use corresponding boxed type for field 'volume' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("fixedTerm")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'fixedTerm' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("fixedTerm") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'fixedTerm' in existing Realm file.");
        }
        if (!table.a(columnInfo.fixedTermColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'fixedTerm' is required. Either set @Required to field 'fixedTerm' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("name")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'name' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("name") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'name' in existing Realm file.");
        }
        if (!table.a(columnInfo.nameColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'name' is required. Either set @Required to field 'name' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("nextBookJson")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'nextBookJson' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("nextBookJson") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'nextBookJson' in existing Realm file.");
        }
        if (!table.a(columnInfo.nextBookJsonColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'nextBookJson' is required. Either set @Required to field 'nextBookJson' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("bookUniqueId")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'bookUniqueId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("bookUniqueId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'bookUniqueId' in existing Realm file.");
        }
        if (!table.a(columnInfo.bookUniqueIdColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'bookUniqueId' is required. Either set @Required to field 'bookUniqueId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("targetBookSize")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'targetBookSize' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("targetBookSize") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'long' for field 'targetBookSize' in existing Realm file.");
        }
        // The long-backed targetBookSize gets the same non-null requirement as the int columns.
        if (table.a(columnInfo.targetBookSizeColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'targetBookSize' does support null values in the existing Realm file. Use corresponding boxed type for field 'targetBookSize' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("seriesId")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'seriesId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("seriesId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'seriesId' in existing Realm file.");
        }
        if (!table.a(columnInfo.seriesIdColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'seriesId' is required. Either set @Required to field 'seriesId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("seriesName")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'seriesName' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("seriesName") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'seriesName' in existing Realm file.");
        }
        if (!table.a(columnInfo.seriesNameColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'seriesName' is required. Either set @Required to field 'seriesName' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("seriesRow")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'seriesRow' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("seriesRow") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'seriesRow' in existing Realm file.");
        }
        if (table.a(columnInfo.seriesRowColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'seriesRow' does support null values in the existing Realm file. Use corresponding boxed type for field 'seriesRow' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("buyEpoch")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'buyEpoch' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("buyEpoch") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'buyEpoch' in existing Realm file.");
        }
        if (table.a(columnInfo.buyEpochColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'buyEpoch' does support null values in the existing Realm file. Use corresponding boxed type for field 'buyEpoch' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("buyEpochForSeriesSort")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'buyEpochForSeriesSort' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("buyEpochForSeriesSort") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'buyEpochForSeriesSort' in existing Realm file.");
        }
        if (table.a(columnInfo.buyEpochForSeriesSortColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'buyEpochForSeriesSort' does support null values in the existing Realm file. Use corresponding boxed type for field 'buyEpochForSeriesSort' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("productReading")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'productReading' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("productReading") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'productReading' in existing Realm file.");
        }
        if (!table.a(columnInfo.productReadingColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'productReading' is required. Either set @Required to field 'productReading' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("enableChangeWayOfRead")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'enableChangeWayOfRead' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        // Boxed fields such as this one must pass the nullable test. That is the reverse of the
        // primitive downloaded and isDownloadMode columns, which share the BOOLEAN type.
        if (columnTypes.get("enableChangeWayOfRead") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'Boolean' for field 'enableChangeWayOfRead' in existing Realm file.");
        }
        if (!table.a(columnInfo.enableChangeWayOfReadColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'enableChangeWayOfRead' does not support null values in the existing Realm file. Either set @Required, use the primitive type for field 'enableChangeWayOfRead' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("wayOfRead")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'wayOfRead' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("wayOfRead") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'Integer' for field 'wayOfRead' in existing Realm file.");
        }
        // wayOfRead must accept null so that getWayOfRead's a.l branch and setWayOfRead's a.m
        // branch can both work.
        if (!table.a(columnInfo.wayOfReadColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'wayOfRead' does not support null values in the existing Realm file. Either set @Required, use the primitive type for field 'wayOfRead' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("contentId")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'contentId' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("contentId") != RealmFieldType.STRING) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'String' for field 'contentId' in existing Realm file.");
        }
        if (!table.a(columnInfo.contentIdColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'contentId' is required. Either set @Required to field 'contentId' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("currentProgress")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'currentProgress' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("currentProgress") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'currentProgress' in existing Realm file.");
        }
        if (table.a(columnInfo.currentProgressColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'currentProgress' does support null values in the existing Realm file. Use corresponding boxed type for field 'currentProgress' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("isLightNovel")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'isLightNovel' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("isLightNovel") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'Boolean' for field 'isLightNovel' in existing Realm file.");
        }
        if (!table.a(columnInfo.isLightNovelColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'isLightNovel' does not support null values in the existing Realm file. Either set @Required, use the primitive type for field 'isLightNovel' or migrate using io.realm.internal.Table.convertColumnToNullable().");
        }

        if (!columnTypes.containsKey("isDownloadMode")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'isDownloadMode' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("isDownloadMode") != RealmFieldType.BOOLEAN) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'boolean' for field 'isDownloadMode' in existing Realm file.");
        }
        // isDownloadMode must not accept null, unlike isLightNovel just above, even though both
        // are BOOLEAN.
        if (table.a(columnInfo.isDownloadModeColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'isDownloadMode' does support null values in the existing Realm file. Use corresponding boxed type for field 'isDownloadMode' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        if (!columnTypes.containsKey("viewerType")) {
            throw new RealmMigrationNeededException(transaction.c.a, "Missing field 'viewerType' in existing Realm file. Either remove field or migrate using io.realm.internal.Table.addColumn().");
        }
        if (columnTypes.get("viewerType") != RealmFieldType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.c.a, "Invalid type 'int' for field 'viewerType' in existing Realm file.");
        }
        if (table.a(columnInfo.viewerTypeColumnIndex)) {
            throw new RealmMigrationNeededException(transaction.c.a, "Field 'viewerType' does support null values in the existing Realm file. Use corresponding boxed type for field 'viewerType' or migrate using io.realm.internal.Table.convertColumnToNotNullable().");
        }

        // Reached only when all 32 fields pass. The returned holder carries the indices the
        // accessors pass to a.
        return columnInfo;
    }

    /**
     * Must equal the literal used in initTable and validateTable. The three are separate strings,
     * so a change to only one would make them disagree.
     */
    public static String getTableName() {
        return "class_BookShelfData";
    }

    /**
     * Returns a Realm-backed BookShelfData holding object's values and records in cache the
     * mapping from the input object to that result. With update true and a matching id, the
     * existing row is overwritten; otherwise a new one is made with realm.a.
     */
    public static BookShelfData copyOrUpdate(Realm realm, BookShelfData object, boolean update, Map<RealmObject, RealmObjectProxy> cache) {
        // An object that already belongs to this Realm is returned as it is.
        if (object.b != null && object.b.e().equals(realm.e())) {
            // No fields are copied and nothing is put in cache for this early return.
            return object;
        }
        BookShelfData realmObject = null;
        // The key column comes from table.e(). A null id throws before any lookup, and
        // table.a(pkColumnIndex, id) gives -1 when no row has that id.
        if (update) {
            Table table = realm.c(BookShelfData.class);
            long pkColumnIndex = table.e();
            if (object.getId() == null) {
                throw new IllegalArgumentException("Primary key value must not be null.");
            }
            long rowIndex = table.a(pkColumnIndex, object.getId());
            // Worked case: update is true and id "x" is absent, so rowIndex is -1 and update is
            // reset to false. The code below then takes the insert branch instead of overwriting.
            if (rowIndex != -1L) {
                // A fresh proxy is tied to the found row by setting its b and a fields directly.
                // The cache entry is added before any value is copied.
                realmObject = new BookShelfDataRealmProxy(
                        realm.g.a(BookShelfData.class));
                realmObject.b = realm;
                realmObject.a = table.g(rowIndex);
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                update = false;
            }
        }

        // Every field except id is copied, because the matched row was found by that same id.
        if (update) {
            BookShelfData row = realmObject;
            row.setProductKey(object.getProductKey());
            row.setAuthorName(object.getAuthorName());
            row.setBonusCoin(object.getBonusCoin());
            row.setFlag(object.getFlag());
            row.setExplanation(object.getExplanation());
            row.setNotes(object.getNotes());
            row.setGenreId(object.getGenreId());
            row.setProductName(object.getProductName());
            row.setProductId(object.getProductId());
            row.setSellingPrice(object.getSellingPrice());
            row.setThumbnail(object.getThumbnail());
            row.setExtraText(object.getExtraText());
            row.setVolume(object.getVolume());
            row.setFixedTerm(object.getFixedTerm());
            row.setName(object.getName());
            row.setNextBookJson(object.getNextBookJson());
            row.setBookUniqueId(object.getBookUniqueId());
            row.setTimestamp(object.getTimestamp());
            row.setSeriesId(object.getSeriesId());
            row.setSeriesName(object.getSeriesName());
            row.setSeriesRow(object.getSeriesRow());
            row.setBuyEpoch(object.getBuyEpoch());
            row.setBuyEpochAlt(object.getBuyEpochAlt());
            row.setProductReading(object.getProductReading());
            row.setEnableChangeWayOfRead(object.getEnableChangeWayOfRead());
            row.setWayOfRead(object.getWayOfRead());
            row.setLegacyText(object.getLegacyText());
            row.setLegacyCount(object.getLegacyCount());
            row.setLightNovel(object.getLightNovel());
            row.setLegacyFlag(object.getLegacyFlag());
            row.setDrmType(object.getDrmType());
            return realmObject;
        } else {
            // realm.a receives the id first, and setId then writes it again. Because setId rejects
            // null, a null id fails on the insert path no later than that call.
            BookShelfData row = realm.a(BookShelfData.class, object.getId());
            cache.put(object, (RealmObjectProxy) row);
            row.setId(object.getId());
            row.setProductKey(object.getProductKey());
            row.setAuthorName(object.getAuthorName());
            row.setBonusCoin(object.getBonusCoin());
            row.setFlag(object.getFlag());
            row.setExplanation(object.getExplanation());
            row.setNotes(object.getNotes());
            row.setGenreId(object.getGenreId());
            row.setProductName(object.getProductName());
            row.setProductId(object.getProductId());
            row.setSellingPrice(object.getSellingPrice());
            row.setThumbnail(object.getThumbnail());
            row.setExtraText(object.getExtraText());
            row.setVolume(object.getVolume());
            row.setFixedTerm(object.getFixedTerm());
            row.setName(object.getName());
            row.setNextBookJson(object.getNextBookJson());
            row.setBookUniqueId(object.getBookUniqueId());
            row.setTimestamp(object.getTimestamp());
            row.setSeriesId(object.getSeriesId());
            row.setSeriesName(object.getSeriesName());
            row.setSeriesRow(object.getSeriesRow());
            row.setBuyEpoch(object.getBuyEpoch());
            row.setBuyEpochAlt(object.getBuyEpochAlt());
            row.setProductReading(object.getProductReading());
            row.setEnableChangeWayOfRead(object.getEnableChangeWayOfRead());
            row.setWayOfRead(object.getWayOfRead());
            row.setLegacyText(object.getLegacyText());
            row.setLegacyCount(object.getLegacyCount());
            row.setLightNovel(object.getLightNovel());
            row.setLegacyFlag(object.getLegacyFlag());
            row.setDrmType(object.getDrmType());
            return row;
        }
    }

    /**
     * Returns null for a null source or when currentDepth exceeds maxDepth. With maxDepth 0, a
     * call at depth 0 copies and a call at depth 1 returns null.
     */
    public static BookShelfData createDetachedCopy(BookShelfData realmObject, int currentDepth, int maxDepth, Map<RealmObject, RealmObjectProxy.CacheData<RealmObject>> cache) {
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // The cache is keyed by the source object, so one source yields one plain copy per cache,
        // however often it is reached.
        RealmObjectProxy.CacheData<RealmObject> cachedObject = cache.get(realmObject);
        BookShelfData standaloneObject;
        if (cachedObject != null) {
            // Reuse the cached copy; refill it when it is now reached at a smaller depth.
            if (currentDepth >= cachedObject.a) {
                // Worked case: a copy cached at depth 2 and reached again at depth 3 is returned
                // as is. If it is reached at depth 1 instead, cachedObject.a is lowered to 1 and
                // all fields are copied again below.
                return (BookShelfData) cachedObject.b;
            } else {
                standaloneObject = (BookShelfData) cachedObject.b;
                cachedObject.a = currentDepth;
            }
        } else {
            // A new copy is recorded with its depth before its fields are filled.
            standaloneObject = new BookShelfData();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmObject>(currentDepth, standaloneObject));
        }
        // When the source is a proxy, each getter called here is the proxy's override, so every
        // read goes through b.d() and a. The setters are those of the plain BookShelfData.
        standaloneObject.setId(realmObject.getId());
        standaloneObject.setProductKey(realmObject.getProductKey());
        standaloneObject.setAuthorName(realmObject.getAuthorName());
        standaloneObject.setBonusCoin(realmObject.getBonusCoin());
        standaloneObject.setFlag(realmObject.getFlag());
        standaloneObject.setExplanation(realmObject.getExplanation());
        standaloneObject.setNotes(realmObject.getNotes());
        standaloneObject.setGenreId(realmObject.getGenreId());
        standaloneObject.setProductName(realmObject.getProductName());
        standaloneObject.setProductId(realmObject.getProductId());
        standaloneObject.setSellingPrice(realmObject.getSellingPrice());
        standaloneObject.setThumbnail(realmObject.getThumbnail());
        standaloneObject.setExtraText(realmObject.getExtraText());
        standaloneObject.setVolume(realmObject.getVolume());
        standaloneObject.setFixedTerm(realmObject.getFixedTerm());
        standaloneObject.setName(realmObject.getName());
        standaloneObject.setNextBookJson(realmObject.getNextBookJson());
        standaloneObject.setBookUniqueId(realmObject.getBookUniqueId());
        standaloneObject.setTimestamp(realmObject.getTimestamp());
        standaloneObject.setSeriesId(realmObject.getSeriesId());
        standaloneObject.setSeriesName(realmObject.getSeriesName());
        standaloneObject.setSeriesRow(realmObject.getSeriesRow());
        standaloneObject.setBuyEpoch(realmObject.getBuyEpoch());
        standaloneObject.setBuyEpochAlt(realmObject.getBuyEpochAlt());
        standaloneObject.setProductReading(realmObject.getProductReading());
        // Boxed values pass straight through, so a cleared enableChangeWayOfRead, wayOfRead or
        // isLightNovel stays null in the copy.
        standaloneObject.setEnableChangeWayOfRead(realmObject.getEnableChangeWayOfRead());
        standaloneObject.setWayOfRead(realmObject.getWayOfRead());
        standaloneObject.setLegacyText(realmObject.getLegacyText());
        standaloneObject.setLegacyCount(realmObject.getLegacyCount());
        standaloneObject.setLightNovel(realmObject.getLightNovel());
        standaloneObject.setLegacyFlag(realmObject.getLegacyFlag());
        standaloneObject.setDrmType(realmObject.getDrmType());
        return standaloneObject;
    }

    @Override
    public String toString() {
        // Returns "Invalid object" when isValid() is false, before any getter runs.
        if (!isValid()) {
            return "Invalid object";
        }
        // Labels use column names, not accessor names: getNotes prints as filepath and getDrmType
        // as viewerType. A row with id "b1" and a null bookShelfIndexId begins "BookShelfData =
        // [{id:b1},{bookShelfIndexId:null},".
        StringBuilder stringBuilder = new StringBuilder("BookShelfData = [");
        stringBuilder.append("{id:");
        stringBuilder.append(getId());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{bookShelfIndexId:");
        // Each nullable field is read twice, once for the test and once for the value, so each
        // read calls b.d() again.
        stringBuilder.append(getProductKey() != null ? getProductKey() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{authorName:");
        stringBuilder.append(getAuthorName() != null ? getAuthorName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{bonusCoin:");
        stringBuilder.append(getBonusCoin());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{downloaded:");
        stringBuilder.append(getFlag());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{explanation:");
        stringBuilder.append(getExplanation() != null ? getExplanation() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{filepath:");
        stringBuilder.append(getNotes() != null ? getNotes() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{genreId:");
        stringBuilder.append(getGenreId() != null ? getGenreId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{productName:");
        stringBuilder.append(getProductName() != null ? getProductName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{productId:");
        stringBuilder.append(getProductId() != null ? getProductId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{sellingPrice:");
        stringBuilder.append(getSellingPrice());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{thumbnailUrl:");
        stringBuilder.append(getThumbnail() != null ? getThumbnail() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{thumbnailPath:");
        stringBuilder.append(getExtraText() != null ? getExtraText() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{volume:");
        stringBuilder.append(getVolume());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fixedTerm:");
        stringBuilder.append(getFixedTerm() != null ? getFixedTerm() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{name:");
        stringBuilder.append(getName() != null ? getName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{nextBookJson:");
        stringBuilder.append(getNextBookJson() != null ? getNextBookJson() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{bookUniqueId:");
        stringBuilder.append(getBookUniqueId() != null ? getBookUniqueId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{targetBookSize:");
        stringBuilder.append(getTimestamp());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{seriesId:");
        stringBuilder.append(getSeriesId() != null ? getSeriesId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{seriesName:");
        stringBuilder.append(getSeriesName() != null ? getSeriesName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{seriesRow:");
        stringBuilder.append(getSeriesRow());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{buyEpoch:");
        stringBuilder.append(getBuyEpoch());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{buyEpochForSeriesSort:");
        stringBuilder.append(getBuyEpochAlt());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{productReading:");
        stringBuilder.append(getProductReading() != null ? getProductReading() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{enableChangeWayOfRead:");
        // The conditional mixes Boolean and String, so append(Object) is used and the value prints
        // as true or false.
        stringBuilder.append(getEnableChangeWayOfRead() != null ? getEnableChangeWayOfRead() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{wayOfRead:");
        stringBuilder.append(getWayOfRead() != null ? getWayOfRead() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{contentId:");
        stringBuilder.append(getLegacyText() != null ? getLegacyText() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{currentProgress:");
        stringBuilder.append(getLegacyCount());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isLightNovel:");
        stringBuilder.append(getLightNovel() != null ? getLightNovel() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{isDownloadMode:");
        stringBuilder.append(getLegacyFlag());
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{viewerType:");
        stringBuilder.append(getDrmType());
        stringBuilder.append("}");
        // Fields are separated by commas with no trailing one, and the closing bracket follows
        // viewerType directly.
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public int hashCode() {
        // Combines the three values equals compares, so proxies that compare equal always hash
        // equal. A null string contributes 0.
        String realmName = b.e();
        String tableName = a.b().k();
        long rowIndex = a.c();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The long is folded into an int by XORing its high and low halves. For rowIndex
        // 4294967299 (2^32 + 3) that gives 3 ^ 1 = 2.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a plain BookShelfData never equals a proxy,
        // even with identical values.
        if (o == null || getClass() != o.getClass()) return false;
        BookShelfDataRealmProxy aBookShelfData = (BookShelfDataRealmProxy)o;

        String path = b.e();
        String otherPath = aBookShelfData.b.e();
        // Two null paths count as a match, while a null and a non-null path do not. The table
        // names use the same rule below.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = a.b().k();
        String otherTableName = aBookShelfData.a.b().k();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The two long values from a.c() are compared in full, not through the folded value used
        // by hashCode.
        if (a.c() != aBookShelfData.a.c()) return false;

        return true;
    }

    /**
     * Holds one long per column, resolved once by name in the constructor. The fields are final,
     * so a changed table layout needs a new instance rather than an update.
     */
    static final class BookShelfDataColumnInfo extends ColumnInfo {

        public final long idColumnIndex;
        public final long bookShelfIndexIdColumnIndex;
        public final long authorNameColumnIndex;
        public final long bonusCoinColumnIndex;
        public final long downloadedColumnIndex;
        public final long explanationColumnIndex;
        public final long filepathColumnIndex;
        public final long genreIdColumnIndex;
        public final long productNameColumnIndex;
        public final long productIdColumnIndex;
        public final long sellingPriceColumnIndex;
        public final long thumbnailUrlColumnIndex;
        public final long thumbnailPathColumnIndex;
        public final long volumeColumnIndex;
        public final long fixedTermColumnIndex;
        public final long nameColumnIndex;
        public final long nextBookJsonColumnIndex;
        public final long bookUniqueIdColumnIndex;
        public final long targetBookSizeColumnIndex;
        public final long seriesIdColumnIndex;
        public final long seriesNameColumnIndex;
        public final long seriesRowColumnIndex;
        public final long buyEpochColumnIndex;
        public final long buyEpochForSeriesSortColumnIndex;
        public final long productReadingColumnIndex;
        public final long enableChangeWayOfReadColumnIndex;
        public final long wayOfReadColumnIndex;
        public final long contentIdColumnIndex;
        public final long currentProgressColumnIndex;
        public final long isLightNovelColumnIndex;
        public final long isDownloadModeColumnIndex;
        public final long viewerTypeColumnIndex;

        BookShelfDataColumnInfo(String path, Table table) {
            // Sized for the 32 columns and filled alongside the fields. It is passed to
            // a(indicesMap) only after the last put, so by then it holds all 32 distinct names.
            final Map<String, Long> indicesMap = new HashMap<String, Long>(32);
            // Each index comes from a(path, table, "BookShelfData", name). The third argument is
            // the class name without the class_ prefix the table name carries.
            this.idColumnIndex = a(path, table, "BookShelfData", "id");
            indicesMap.put("id", this.idColumnIndex);
            this.bookShelfIndexIdColumnIndex = a(path, table, "BookShelfData", "bookShelfIndexId");
            indicesMap.put("bookShelfIndexId", this.bookShelfIndexIdColumnIndex);
            this.authorNameColumnIndex = a(path, table, "BookShelfData", "authorName");
            indicesMap.put("authorName", this.authorNameColumnIndex);
            this.bonusCoinColumnIndex = a(path, table, "BookShelfData", "bonusCoin");
            indicesMap.put("bonusCoin", this.bonusCoinColumnIndex);
            this.downloadedColumnIndex = a(path, table, "BookShelfData", "downloaded");
            indicesMap.put("downloaded", this.downloadedColumnIndex);
            this.explanationColumnIndex = a(path, table, "BookShelfData", "explanation");
            indicesMap.put("explanation", this.explanationColumnIndex);
            this.filepathColumnIndex = a(path, table, "BookShelfData", "filepath");
            indicesMap.put("filepath", this.filepathColumnIndex);
            this.genreIdColumnIndex = a(path, table, "BookShelfData", "genreId");
            indicesMap.put("genreId", this.genreIdColumnIndex);
            this.productNameColumnIndex = a(path, table, "BookShelfData", "productName");
            indicesMap.put("productName", this.productNameColumnIndex);
            this.productIdColumnIndex = a(path, table, "BookShelfData", "productId");
            indicesMap.put("productId", this.productIdColumnIndex);
            this.sellingPriceColumnIndex = a(path, table, "BookShelfData", "sellingPrice");
            indicesMap.put("sellingPrice", this.sellingPriceColumnIndex);
            this.thumbnailUrlColumnIndex = a(path, table, "BookShelfData", "thumbnailUrl");
            indicesMap.put("thumbnailUrl", this.thumbnailUrlColumnIndex);
            this.thumbnailPathColumnIndex = a(path, table, "BookShelfData", "thumbnailPath");
            indicesMap.put("thumbnailPath", this.thumbnailPathColumnIndex);
            this.volumeColumnIndex = a(path, table, "BookShelfData", "volume");
            indicesMap.put("volume", this.volumeColumnIndex);
            this.fixedTermColumnIndex = a(path, table, "BookShelfData", "fixedTerm");
            indicesMap.put("fixedTerm", this.fixedTermColumnIndex);
            this.nameColumnIndex = a(path, table, "BookShelfData", "name");
            indicesMap.put("name", this.nameColumnIndex);
            this.nextBookJsonColumnIndex = a(path, table, "BookShelfData", "nextBookJson");
            indicesMap.put("nextBookJson", this.nextBookJsonColumnIndex);
            this.bookUniqueIdColumnIndex = a(path, table, "BookShelfData", "bookUniqueId");
            indicesMap.put("bookUniqueId", this.bookUniqueIdColumnIndex);
            this.targetBookSizeColumnIndex = a(path, table, "BookShelfData", "targetBookSize");
            indicesMap.put("targetBookSize", this.targetBookSizeColumnIndex);
            this.seriesIdColumnIndex = a(path, table, "BookShelfData", "seriesId");
            indicesMap.put("seriesId", this.seriesIdColumnIndex);
            this.seriesNameColumnIndex = a(path, table, "BookShelfData", "seriesName");
            indicesMap.put("seriesName", this.seriesNameColumnIndex);
            this.seriesRowColumnIndex = a(path, table, "BookShelfData", "seriesRow");
            indicesMap.put("seriesRow", this.seriesRowColumnIndex);
            this.buyEpochColumnIndex = a(path, table, "BookShelfData", "buyEpoch");
            indicesMap.put("buyEpoch", this.buyEpochColumnIndex);
            this.buyEpochForSeriesSortColumnIndex = a(path, table, "BookShelfData", "buyEpochForSeriesSort");
            indicesMap.put("buyEpochForSeriesSort", this.buyEpochForSeriesSortColumnIndex);
            this.productReadingColumnIndex = a(path, table, "BookShelfData", "productReading");
            indicesMap.put("productReading", this.productReadingColumnIndex);
            this.enableChangeWayOfReadColumnIndex = a(path, table, "BookShelfData", "enableChangeWayOfRead");
            indicesMap.put("enableChangeWayOfRead", this.enableChangeWayOfReadColumnIndex);
            this.wayOfReadColumnIndex = a(path, table, "BookShelfData", "wayOfRead");
            indicesMap.put("wayOfRead", this.wayOfReadColumnIndex);
            this.contentIdColumnIndex = a(path, table, "BookShelfData", "contentId");
            indicesMap.put("contentId", this.contentIdColumnIndex);
            this.currentProgressColumnIndex = a(path, table, "BookShelfData", "currentProgress");
            indicesMap.put("currentProgress", this.currentProgressColumnIndex);
            this.isLightNovelColumnIndex = a(path, table, "BookShelfData", "isLightNovel");
            indicesMap.put("isLightNovel", this.isLightNovelColumnIndex);
            this.isDownloadModeColumnIndex = a(path, table, "BookShelfData", "isDownloadMode");
            indicesMap.put("isDownloadMode", this.isDownloadModeColumnIndex);
            this.viewerTypeColumnIndex = a(path, table, "BookShelfData", "viewerType");
            indicesMap.put("viewerType", this.viewerTypeColumnIndex);

            // Runs last, so every final field above is already assigned when the map is handed
            // over.
            a(indicesMap);
        }
    }
}
