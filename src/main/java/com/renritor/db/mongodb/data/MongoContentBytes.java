/*
 * Holds a binary MongoDB value in a ByteBuffer and serves it to the content framework as its own
 * storage, stream, reader and display text. Two references are kept: originalData, fixed by the
 * constructor, and data, the current value. updateContents replaces data and marks the value
 * modified, while resetContents and release put the constructor's buffer back. A clone shares the
 * current buffer object rather than copying its bytes.
 */
package com.renritor.db.mongodb.data;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;

import org.jkiss.code.NotNull;
import org.jkiss.dbeaver.DBException;
import org.jkiss.dbeaver.Log;
import org.jkiss.dbeaver.model.DBPDataSource;
import org.jkiss.dbeaver.model.DBValueFormatting;
import org.jkiss.dbeaver.model.data.DBDBinaryFormatter;
import org.jkiss.dbeaver.model.data.DBDContentCached;
import org.jkiss.dbeaver.model.data.DBDContentStorage;
import org.jkiss.dbeaver.model.data.DBDDisplayFormat;
import org.jkiss.dbeaver.model.data.DBDValueCloneable;
import org.jkiss.dbeaver.model.exec.DBCException;
import org.jkiss.dbeaver.model.impl.data.AbstractContent;
import org.jkiss.dbeaver.model.runtime.DBRProgressMonitor;
import org.jkiss.utils.CommonUtils;

public class MongoContentBytes extends AbstractContent implements DBDValueCloneable, DBDContentStorage, DBDContentCached {

    private static final Log log = Log.getLog(MongoContentBytes.class);
    /**
     * A null data field means a null value; isNull, getContentLength and equals look only at data,
     * never at originalData.
     */
    private ByteBuffer originalData, data;

    public MongoContentBytes(DBPDataSource dataSource) {
        super(dataSource);
        originalData = data = null;
    }

    public MongoContentBytes(DBPDataSource dataSource, ByteBuffer data) {
        super(dataSource);
        originalData = data;
        this.data = data;
    }

    public ByteBuffer getData() {
        return data;
    }

    @Override
    public InputStream getContentStream() throws IOException
    {
        if (data == null) {
            return new ByteArrayInputStream(new byte[0]);
        }
        // The stream reads the whole backing array from index 0. Buffers made by updateContents
        // come from ByteBuffer.wrap, so their array length and limit are the same.
        return new ByteArrayInputStream(data.array());
    }

    @Override
    public Reader getContentReader() throws IOException
    {
        // An InputStreamReader built without a charset argument decodes with the platform default
        // charset.
        return new InputStreamReader(getContentStream());
    }

    @Override
    public DBPDataSource getDataSource() {
        return dataSource;
    }

    @Override
    public long getContentLength() {
        // The limit serves as the value length, so a null value and an empty buffer both report 0.
        return data == null ? 0 : data.limit();
    }

    @Override
    public String getCharset()
    {
        return DBValueFormatting.getDefaultBinaryFileEncoding(dataSource);
    }

    @Override
    public MongoContentBytes cloneStorage(DBRProgressMonitor monitor) throws IOException
    {
        // The value serves as its own storage, so cloning the storage is the same as cloning the
        // value.
        return cloneValue(monitor);
    }

    @NotNull
    @Override
    public String getContentType() {
        return "application/octet-stream";
    }

    @Override
    public DBDContentStorage getContents(DBRProgressMonitor monitor) throws DBCException {
        // Returns this object itself, so callers see later changes to data.
        return this;
    }

    @Override
    public boolean updateContents(DBRProgressMonitor monitor, DBDContentStorage storage) throws DBException {
        if (storage != null) {
            try {
                try (InputStream is = storage.getContentStream()) {
                    // The declared length is cast to int and filled by one read call. If fewer
                    // bytes arrive, a warning is logged, but the full-size array is still kept.
                    // For example, a declared 10 with 6 bytes read gives a 10-byte value whose
                    // last 4 bytes are zero.
                    byte[] tmpBuf = new byte[(int) storage.getContentLength()];
                    int count = is.read(tmpBuf);
                    if (count != tmpBuf.length) {
                        log.warn("Actual content length (" + count + ") is less than declared (" + tmpBuf.length + ")");
                    }
                    data = ByteBuffer.wrap(tmpBuf);
                }
            } catch (IOException e) {
                throw new DBCException("IO error while reading content", e);
            }
        } else {
            // A null storage turns the value into a null value; it still counts as a modification
            // below.
            data = null;
        }
        modified = true;

        return false;
    }

    @Override
    public void resetContents() {
        // Restores the constructor's buffer and clears the modified flag; the replaced buffer is
        // simply dropped.
        data = originalData;
        modified = false;
    }

    @Override
    public Object getRawValue() {
        return data;
    }

    @Override
    public boolean isNull() {
        return data == null;
    }

    @Override
    public void release() {
        // Unlike resetContents, this leaves the modified flag as it was.
        data = originalData;
    }

    @Override
    public String getDisplayString(DBDDisplayFormat format) {
        if (data == null) {
            return null;
        }
        DBDBinaryFormatter formatter = DBValueFormatting.getBinaryPresentation(dataSource);
        // The preference is read on every call, so a change to it takes effect on the next
        // display.
        final int maxLength = dataSource.getContainer().getPreferenceStore().getInt("resultset.binary.stringMaxLength");
        int length = data.limit();
        if (format == DBDDisplayFormat.UI) {
            // Only the UI format truncates; other formats render every byte. Example: with a limit
            // of 300 and a maxLength of 200, UI output is the first 200 bytes formatted, followed
            // by "... [300]".
            if (length > maxLength) length = maxLength;
        }
        String string = formatter.toString(data.array(), 0, length);
        // When nothing was cut, the formatted bytes are returned without the length suffix.
        if (length == data.limit()) return string;
        StringBuilder strValue = new StringBuilder(length + 10);
        strValue.append(string).append("...").append(" [").append(data.limit()).append("]");
        return strValue.toString();
    }

    @Override
    public MongoContentBytes cloneValue(DBRProgressMonitor monitor) {
        // The clone's originalData is this object's current data, so resetting the clone returns
        // it to the value at clone time, not to this object's original.
        return new MongoContentBytes(dataSource, data);
    }

    @Override
    public Object getCachedValue() {
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof MongoContentBytes) {
            // Two instances are equal when their current buffers are equal; ByteBuffer equality
            // compares the remaining bytes.
            return CommonUtils.equalObjects(data, ((MongoContentBytes) obj).data);
        }
        return false;
    }
}
