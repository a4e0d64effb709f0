/*
 * Wraps one of three row sources for a Mongo statement (a driver MGCursor, a raw MongoCursor, or
 * an in-memory list of documents) and serves them one row at a time through nextRow, where each
 * row is a single value reached at index 0 or by field name. Each constructor sets exactly one
 * source and leaves the others null, so every method branches on which one is non-null.
 * getSampleRows can read one row ahead from a MongoCursor and park it in the prefetch fields,
 * which nextRow hands out before reading further. Each constructor opens a progress block that
 * close ends.
 */
package com.renritor.db.mongodb.exec;

import com.renritor.db.mongodb.data.MGDocument;
import com.renritor.db.mongodb.model.MGDataSource;
import com.renritor.model.document.exec.DocumentResultSet;
import com.mongodb.client.MongoCursor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.exec.DBCResultSetSampleProvider;
import org.jkiss.dbeaver.model.exec.DBCSession;
import org.jkiss.dbeaver.model.qm.QMUtils;
import org.jkiss.dbeaver.model.runtime.DBRBlockingObject;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;

/**
 * Mongo result set
 */
public class MGResultSet extends DocumentResultSet<MGSession, MGBaseStatement> implements  DBRBlockingObject , DBCResultSetSampleProvider
{

    /**
     * Set only by the first constructor, and the only source that cancelBlock can close.
     */
    private final MGCursor cursor;
    private final MongoCursor<?> mongoCursor;
    private final List<Document> list;
    /**
     * Row read ahead by getSampleRows from mongoCursor; the separate flag marks it as pending, so
     * nextRow returns it before asking the cursor again.
     */
    private Object prefetchedRow;
    private boolean hasPrefetchedRow;

    /**
     * Null means no row has been fetched yet or the source ran out, which checkRowFetched rejects.
     */
    private Object curRow;
    /**
     * Created lazily from cursor on the first nextRow call.
     */
    private transient Iterator<Document> iterator;

    public MGResultSet(@NotNull MGBaseStatement statement, @NotNull MGCursor cursor)
    {
        super(statement);
        this.cursor = cursor;
        this.mongoCursor = null;
        this.list = null;

        long offset = statement.getOffset();
        // Offset and limit are narrowed to int for the cursor API.
        if (offset > 0) {
            this.cursor.skip((int) offset);
        }
        long limit = statement.getLimit();
        // With a limit, the batch size matches it so up to limit documents can arrive in one
        // batch; otherwise the statement's fetch size, when positive, sets the batch size.
        if (limit > 0) {
            this.cursor.batchSize((int) limit);
            this.cursor.limit((int) limit);
        } else if (statement.getResultsFetchSize() > 0) {
            this.cursor.batchSize(statement.getResultsFetchSize());
        }

        if (statement.getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleResultSetOpen(this);
        }

        // Ended in close; this result set is registered as the blocking object a cancel is
        // directed to.
        statement.getSession().getProgressMonitor().startBlock(this, "Fetch result");
    }

    public MGResultSet(@NotNull MGBaseStatement statement, @NotNull MongoCursor mongoCursor) {
        super(statement);
        this.mongoCursor = mongoCursor;
        this.cursor = null;
        this.list = null;

        long offset = statement.getOffset();
        // Stops early if the cursor holds fewer documents than the offset: offset 5 over 3
        // documents leaves it exhausted, so the first nextRow returns false. No limit is set on
        // this cursor, so nextRow alone enforces it.
        if (offset > 0) {
            // MongoCursor has no skip, so advance it manually
            for (int i = 0; i < offset && this.mongoCursor.hasNext(); i++) {
                this.mongoCursor.next();
            }
        }

        if (statement.getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleResultSetOpen(this);
        }

        statement.getSession().getProgressMonitor().startBlock(this, "Fetch result");
    }

    public MGResultSet(@NotNull MGBaseStatement statement, List<Document> list) {
        super(statement);
        this.cursor = null;
        this.mongoCursor = null;
        // Offset and limit are not pushed down here; rows are read from the start of the list and
        // only nextRow applies the limit.
        this.list = list;

        if (statement.getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleResultSetOpen(this);
        }

        statement.getSession().getProgressMonitor().startBlock(this, "Fetch result");
    }

    @Override
    public MGSession getSession()
    {
        return statement.getSession();
    }

    @Override
    public MGBaseStatement getSourceStatement() {
        return statement;
    }

    protected void checkRowFetched() throws DBCException
    {
        if (this.curRow == null) {
            throw new DBCException("Row not fetched");
        }
    }

    @Override
    public Object getAttributeValue(int index) throws DBCException
    {
        checkRowFetched();
        // Each row is a single value, so only index 0 is valid.
        if (index == 0) {
            return curRow;
        }
        throw new DBCException("Index out of range (" + index + ")");
    }

    @Override
    public Object getAttributeValue(String name) throws DBCException
    {
        checkRowFetched();
        // Map rows, Document included, are looked up by field; any other row is returned whole
        // whatever the name.
        if (curRow instanceof Map) {
            return ((Map) curRow).get(name);
        }
        return curRow;
    }

    @Override
    public boolean nextRow() throws DBCException
    {
        // Check fetch limit
        long limit = statement.getLimit();
        // With limit 10, this returns false once itemNumber is 9, before any source is touched.
        if (limit > 0 && this.itemNumber + 1 >= limit) {
            return false;
        }

        if (list != null) {
            // itemNumber + 1 is the next list index, so rows are read in order without an
            // iterator.
            if (list.size() > this.itemNumber + 1) {
                this.curRow = list.get(this.itemNumber + 1);
                this.itemNumber++;
                return true;
            } else {
                return false;
            }
        }

        try {
            // The prefetched row must be consumed before the cursor is read again, otherwise the
            // row taken by getSampleRows would be skipped.
            if (hasPrefetchedRow) {
                this.curRow = prefetchedRow;

                // Clean-up prefetch
                prefetchedRow = null;
                hasPrefetchedRow = false;
            } else if (mongoCursor != null) {
                if (!mongoCursor.hasNext()) {
                    this.curRow = null;
                    return false;
                }
                this.curRow = mongoCursor.next();
            } else {
                if (iterator == null) {
                    if (cursor != null) {
                        this.iterator = cursor.iterator();
                        // Recursively call ourself to fetch rows from the beginning
                        return nextRow();
                    } else {
                        // Reached only when no source was given, for example a null list.
                        throw new DBCException("Null result");
                    }
                }
                if (!iterator.hasNext()) {
                    this.curRow = null;
                    return false;
                }

                this.curRow = iterator.next();
            }
            // Counted only on success; the end-of-data branches return before this.
            this.itemNumber++;
            return true;
        } catch (Exception e) {
            // A driver error whose message holds this text is turned into a message about ordering
            // by non-indexed columns; any other failure is wrapped as a generic fetch error.
            if (e.getMessage() != null && e.getMessage().contains("The index path corresponding")) {
                throw new DBCException("The ordering by the non-indexed columns is not supported by the database");
            }
            throw new DBCException("Error fetching Mongo cursor", e);
        }

    }

    @Override
    public boolean moveTo(int position) throws DBCException
    {
        // Positioning is not supported; callers move forward only through nextRow.
        return false;
    }

    @Override
    public String getResultSetName() throws DBCException
    {
        return null;
    }

    @Override
    public Object getFeature(String name)
    {
        // Reports the rows as documents; any other feature name yields null.
        if ("document".equals(name)) {
            return true;
        } else {
            return null;
        }
    }

    @Override
    public void close()
    {
        // Ends the block started by the constructor; only the iterator reference is dropped here,
        // and no cursor is closed.
        this.getSession().getProgressMonitor().endBlock();

        if (statement.getSession().isLoggingEnabled()) {
            QMUtils.getDefaultHandler().handleResultSetClose(this, this.itemNumber);
        }

        iterator = null;
    }

    @Override
    public void cancelBlock(DBRProgressMonitor monitor, Thread blockThread) throws DBException {
        // Only the MGCursor source is closed to stop a fetch; mongoCursor and list sources ignore
        // the cancel.
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public List<Object[]> getSampleRows(DBCSession session, int maxRows) throws DBCException {
        List<Object[]> sample = new ArrayList<>();
        // A non-positive maxRows returns an empty list without touching any source.
        if (maxRows <= 0) {
            return sample;
        }
        if (list != null) {
            // Each document becomes a single-column row holding an MGDocument bound to the
            // session's data source.
            for (Document object : list) {
                sample.add(new Object[] {new MGDocument((MGDataSource) session.getDataSource(), object)});
                if (sample.size() >= maxRows) {
                    break;
                }
            }
        }
        try {
            if (mongoCursor != null) {
                long limit = statement.getLimit();
                // Samples only if the limit still allows another row and the monitor is not
                // cancelled; this source yields at most one row, whatever maxRows is.
                if ((limit <= 0 || this.itemNumber + 1 < limit) && !session.getProgressMonitor().isCanceled()) {
                    // A pending row is reused rather than read again, so repeated sampling neither
                    // advances the cursor nor loses rows.
                    if (!hasPrefetchedRow && mongoCursor.hasNext()) {
                        prefetchedRow = mongoCursor.next();
                        hasPrefetchedRow = true;
                    }
                    if (prefetchedRow instanceof Document) {
                        sample.add(new Object[] {new MGDocument((MGDataSource) session.getDataSource(), (Document) prefetchedRow)});
                    }
                }
            } else if (cursor != null) {
                // Iterates cursor directly, stopping at maxRows or on cancel; these rows are not
                // parked in the prefetch fields.
                for (Document object : cursor) {
                    sample.add(new Object[]{new MGDocument((MGDataSource) session.getDataSource(), object)});

                    if (sample.size() >= maxRows || session.getProgressMonitor().isCanceled()) {
                        break;
                    }
                }
            }

        } catch (Exception e) {
            throw new DBCException("Error fetching Mongo cursor", e);
        }
        return sample;
    }
}
