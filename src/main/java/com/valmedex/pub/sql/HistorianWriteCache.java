/*
 * Buffers rows in memory and inserts them into a database table in batches, spooling them to
 * append-only disk files when an insert fails. Callers hand rows to addRecord, which starts a
 * handler thread on demand; each pass of that thread first runs processDiskCache, which replays
 * spool files into the database, and then processMemoryCache, which flushes the oldest rows once
 * they are old or numerous enough. The pending rows are guarded by the object's monitor, while the
 * failure time and the current-spool-file fields are shared by both paths of the handler loop.
 * Once an insert fails and a disk directory is set, new batches go to the current spool file until
 * processDiskCache has drained it, so newer rows do not bypass spooled ones. Subclasses supply the
 * threads, the clock, the table layout and record serialization.
 */
package com.valmedex.pub.sql;

import com.valmedex.pub.SortedList;
import com.valmedex.pub.Tools;
import com.valmedex.pub.Tools.Files.ReadBufferedRandomAccessFile;
import com.valmedex.util.AFLogger;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.BatchUpdateException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLRecoverableException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.regex.Pattern;

import static java.util.logging.Level.FINE;
import static java.util.logging.Level.INFO;
import static java.util.logging.Level.SEVERE;
import static java.util.logging.Level.WARNING;

/**
 * SQLCACHETYPE is both a result row and its own cache form, so one value can be bound into the
 * INSERT, serialized to a spool file and read back by getCacheValueFrom.
 */
public abstract class HistorianWriteCache<SQLCACHETYPE extends SQLResultRow & HistorianWriteCache.SqlTypeCacheInterface<SQLCACHETYPE>>
{
    /**
     * Cache form of a row: writeTo must produce exactly the bytes getCacheValueFrom reads back,
     * since spool files hold records back to back after the header; getCreationTime of the oldest
     * queued row decides when processMemoryCache flushes.
     */
    public interface SqlTypeCacheInterface<SQLCACHETYPE> extends CachableSQLResultRow<SQLCACHETYPE>
    {
        void writeTo(DataOutput out) throws IOException;
        long getCreationTime();
    }
        
    /**
     * Converts a caller's row into the cached type; addRecord calls it with cacheTypeContext while
     * holding the cache monitor.
     */
    public interface CachableSQLResultRow<SQLCACHETYPE>
    {                                
         SQLCACHETYPE getCachedValue(Object context);  
    }
            
    protected final SQLConnection connection;
    protected final Object cacheTypeContext;
    /**
     * Longest time in ms the oldest row may wait in memory before a flush, and also the idle sleep
     * of the handler loop.
     */
    protected int processRecordMemoryCacheAfterMs = 5000;
    /**
     * Largest batch sent in one insert; reaching it also wakes the handler early.
     */
    protected int memoryCacheMaxRecords = 500;
    /**
     * After a failed database write, how long in ms retries are paced before the database is tried
     * again.
     */
    protected long failedDBWriteRetryTime = 60000;
    
    private final AFLogger cacheLogger;
    
    
    /**
     * Pending rows in arrival order, guarded by this object's monitor; a batch that could be
     * neither inserted nor spooled is put back at its front.
     */
    private final WriteCacheVector<SQLCACHETYPE> recordMemoryCache = new WriteCacheVector<SQLCACHETYPE>();
    private Thread handlerThread;
    /**
     * Set by requestWriteHandlerStop and cleared by the handler as it exits, so a later addRecord
     * can start a new handler.
     */
    private boolean stopRequested;
    /**
     * Time of the last failed database write, or 0 after a success; while nonzero and a disk
     * directory is set, processMemoryCache sends batches to disk instead of the database.
     */
    private long lastWriteToDBFailTime;
    /**
     * Timestamp in the name of the current spool file, or 0 when none is pending; nonzero blocks
     * direct memory-to-database writes until processDiskCache drains that file.
     */
    private long lastWrittenFileTime;    
    private File lastWrittenFile;
    private final File diskCacheDirectory;
    protected final String diskCacheFileExt;
    /**
     * Forces one scan of the disk directory on the first pass so files left from an earlier run
     * are replayed even without a recent failure.
     */
    private boolean firstProcessDiskCacheRun = true;
    
    public HistorianWriteCache(SQLConnection connection, Object cacheTypeContext,
            File diskCacheDirectory, String diskCacheFileExt)
    {
        this.connection = connection;
        this.cacheTypeContext = cacheTypeContext;        
        this.diskCacheDirectory = diskCacheDirectory;
        this.diskCacheFileExt = diskCacheFileExt;        
        // Accepts only names of exactly 15 digits plus the extension, matching the zero-padded
        // timestamps the spool writers create; \Q...\E takes the extension literally.
        cacheFileNamePattern = Pattern.compile("^[0-9]{15}\\Q." + diskCacheFileExt + "\\E$");
        cacheLogger =  new AFLogger(connection.getConnectionName() + "-wCache",  connection.getConnectionName() + "-wCache: ");   
        // The handler thread is started by the first addRecord, once the subclass is constructed:
        // it calls the abstract methods, which may read subclass fields.
    }  
    
    public File getDiskCacheDirectory()
    {
        return diskCacheDirectory;
    }
    
    /**
     * Converts and queues the row, starting the handler on first use or after a stop. The handler
     * is woken only when the queue was empty, so it recomputes its wait from the new oldest row,
     * or when a full batch is now queued: with a limit of 500, adding while 499 are queued
     * notifies. Other additions let the handler sleep out its timer.
     */
    public synchronized void addRecord(CachableSQLResultRow<SQLCACHETYPE> record)
    {
        SQLCACHETYPE cRecord = record.getCachedValue(cacheTypeContext);        
        if(handlerThread == null)
            startCacheWriteHandler();
        int size = recordMemoryCache.size();
        recordMemoryCache.add(cRecord);
        if(size == 0 || size >= (memoryCacheMaxRecords - 1))
            notifyAll();        
    }
    
    public int getProcessRecordMemoryCacheAfterMs()
    {
        return processRecordMemoryCacheAfterMs;
    }

    public void setProcessRecordMemoryCacheAfterMs(int processRecordMemoryCacheAfterMs)
    {
        this.processRecordMemoryCacheAfterMs = processRecordMemoryCacheAfterMs;
    }

    public int getMemoryCacheMaxRecords()
    {
        return memoryCacheMaxRecords;
    }

    public void setMemoryCacheMaxRecords(int memoryCacheMaxRecords)
    {
        this.memoryCacheMaxRecords = memoryCacheMaxRecords;
    }

    public long getFailedDBWriteRetryTime()
    {
        return failedDBWriteRetryTime;
    }

    public void setFailedDBWriteRetryTime(long failedDBWriteRetryTime)
    {
        this.failedDBWriteRetryTime = failedDBWriteRetryTime;
    }
        
    /**
     * Registered at most once; the hook clears it when it has run.
     */
    private Thread shutdownHookThread = null;
    private final Pattern cacheFileNamePattern;
    
    /**
     * Runs inside addRecord with the monitor held, so two handlers cannot be started at once.
     */
    private void startCacheWriteHandler()
    {

        handlerThread = getNewThread(new Runnable()
        {
            @Override
            public void run()
            {
                processWriteCacheLoop();
            }
        }, this + "");
        handlerThread.start();
        // The hook requests a stop and joins the handler, whose exit path keeps flushing memory,
        // so queued rows are written or spooled where possible when the JVM exits normally.
        if(shutdownHookThread == null)
        {
            final String caption = this + "-shutdownHook";
            shutdownHookThread = getNewThread(new Runnable()
            {

                @Override
                public void run()
                {
                    try
                    {
                        Thread thread;
                        // handlerThread is read under the monitor but joined outside it, because
                        // the handler needs the monitor to finish its exit path.
                        synchronized(HistorianWriteCache.this)
                        {
                            requestWriteHandlerStop();
                            thread = handlerThread;
                        }
                        if(thread != null)
                        {
                            try
                            {
                                cacheLogger.log(Level.INFO, "shutdownHook is waiting for handler thread end");
                                thread.join();
                                cacheLogger.log(Level.INFO, "shutdownHook: handler thread ended");
                            } catch(InterruptedException ex)
                            {
                                cacheLogger.log(Level.WARNING, "interrupted");
                            }
                        }
                    } finally
                    {
                        shutdownHookThread = null;
                    }
                }
            }, caption);
            Runtime.getRuntime().addShutdownHook(shutdownHookThread);
        }
    }
    /**
     * Supplies the threads for the handler and the shutdown hook; the hook thread must be returned
     * unstarted, since Runtime.addShutdownHook rejects a started thread.
     */
    protected abstract Thread getNewThread(Runnable r, String caption);

    /**
     * Loop exit test for the handler; overridable, though the wait inside the loop checks
     * stopRequested directly.
     */
    protected boolean haveToStop()
    {
        return stopRequested;
    }
        
    /**
     * Handler thread body: each pass replays disk files, then flushes memory and sleeps for the
     * time processMemoryCache returns; a return of 0 means rows remain and the next pass starts at
     * once.
     */
    private void processWriteCacheLoop()
    {
        while(!haveToStop())
        {
            processDiskCache();
            int sleepMs = processMemoryCache();                                        
            synchronized(this)
            {
                // Testing stopRequested under the monitor before waiting keeps a notify sent just
                // before this point from being missed.
                if(!stopRequested && sleepMs > 0)
                {
                    try
                    {
                        wait(sleepMs);
                    } catch(InterruptedException ex)
                    {                        
                    }                    
                }
            }
        }
        synchronized(this)
        {            
            // With stopRequested set, processMemoryCache flushes regardless of age and returns 0
            // while rows remain, so this spins until the queue is empty or a batch could be
            // neither inserted nor spooled; addRecord callers block meanwhile.
            while(processMemoryCache() == 0){}
            // Clearing handlerThread and stopRequested lets the next addRecord start a fresh
            // handler.
            handlerThread = null;
            stopRequested = false;
            notifyAll();
        }
    }    

    /**
     * Only requests a stop; the handler finishes on its own thread.
     */
    public void dispose()
    {
        requestWriteHandlerStop();
    }
    
    /**
     * Flushes at most one batch and returns how long the handler may sleep. Example: with the 5000
     * ms delay and the oldest row created 1200 ms ago, nothing is written and 3800 is returned.
     * Otherwise up to memoryCacheMaxRecords rows are removed under the monitor and written outside
     * it, so addRecord is not held up by I/O.
     */
    private int processMemoryCache()
    {
        ArrayList<SQLCACHETYPE> recordList;
        synchronized(this)
        {
            if(recordMemoryCache.isEmpty())
                return processRecordMemoryCacheAfterMs;            
            long firstRecordCreationTime = recordMemoryCache.get(0).getCreationTime();
            long elapsedTime = currentTimeMillis() - firstRecordCreationTime;
            if(elapsedTime < processRecordMemoryCacheAfterMs &&
                    recordMemoryCache.size() < memoryCacheMaxRecords &&
                    !stopRequested)
                return (int)(processRecordMemoryCacheAfterMs - elapsedTime);

            int nToWrite = Math.min(recordMemoryCache.size(), memoryCacheMaxRecords);
            recordList = new ArrayList<SQLCACHETYPE>(nToWrite);
            for(int i=0; i<nToWrite; i++)
                recordList.add(recordMemoryCache.get(i));
            recordMemoryCache.removeRange(0, nToWrite);
        }
        // Each flushed batch is copied to the secondary directory, if one is set, whatever happens
        // to the database write.
        writeRecordsToDiskFile2(recordList);
        // && binds tighter than ||: the database is tried when no failure is recorded, or when no
        // disk directory exists and the retry time has passed, and in both cases only while no
        // spool file is pending.
        if((lastWriteToDBFailTime == 0 ||
                diskCacheDirectory == null && currentTimeMillis() - lastWriteToDBFailTime >= failedDBWriteRetryTime) &&
                lastWrittenFileTime == 0)
        {            
            try
            {
                int writtenCount = writeRecordsToDB(recordList);
                lastWriteToDBFailTime = 0;
                if(writtenCount != recordList.size())
                    cacheLogger.log(WARNING, "memory->DB", "Written " + writtenCount + " instead of " + recordList.size());
                // 0 makes the loop come straight back for the rest of the queue.
                return recordMemoryCache.isEmpty() ? processRecordMemoryCacheAfterMs : 0;                                
            } catch(SQLException ex)
            {
                // Recording the failure sends later batches to disk while a directory is set;
                // without one, the retry time gates the next direct attempt.
                lastWriteToDBFailTime = currentTimeMillis();
                if(ex instanceof SQLRecoverableException)
                    cacheLogger.log(WARNING, "memory->DB", "Can't write " + recordList.size() + " elements from memory to DB: " + ex.getMessage());
                else
                    cacheLogger.log(WARNING, "memory->DB", "Can't write " + recordList.size() + " elements from memory to DB", ex);
            }
        }
        // Reached after a failed insert or when the database was skipped; without a disk directory
        // this returns false.
        if(writeRecordsToDiskFile(recordList))
            return recordMemoryCache.isEmpty() ? processRecordMemoryCacheAfterMs : 0;
        synchronized(this)
        {
            // Putting the batch back at the front keeps arrival order for the next attempt.
            recordMemoryCache.addAll(0, recordList);
        }
        return processRecordMemoryCacheAfterMs;
    }
    
    /**
     * Replays spool files into the database. Skipped without a directory, or when, after the first
     * pass, no file is pending and the retry time since the last failure has not passed; with
     * lastWriteToDBFailTime at 0 the difference is the whole clock value, so the scan runs every
     * pass.
     */
    private void processDiskCache()
    {
        long now = currentTimeMillis();
        if(!firstProcessDiskCacheRun && 
                lastWrittenFile == null &&
                now - lastWriteToDBFailTime < failedDBWriteRetryTime || 
                diskCacheDirectory == null)
            return;
        File[] fileAr = diskCacheDirectory.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                return cacheFileNamePattern.matcher(pathname.getName()).matches();
            }
        });
        firstProcessDiskCacheRun = false;
        // listFiles returns null when the directory cannot be listed.
        if(fileAr == null)
            return;
        // Names are zero-padded to equal length, so ordering them as text orders the files by
        // their timestamps.
        SortedList<File> sortedFileList = new SortedList<File>();
        for(File f : fileAr)
            sortedFileList.add(f);
        for(File cacheFile : sortedFileList)
        {
            // For the file still receiving appends, no later files are tried in this pass; only
            // when it is fully written and deleted are the pending-file and failure markers
            // cleared, letting processMemoryCache write directly again.
            if(lastWrittenFile != null && cacheFile.equals(lastWrittenFile))
            {
                if(tryToWriteCacheFileToDB(cacheFile))
                {
                    lastWrittenFile = null;
                    lastWrittenFileTime = 0;
                    lastWriteToDBFailTime = 0;
                }
                break;
            }
            // Stopping at the first file that fails keeps later files from overtaking it.
            if(!tryToWriteCacheFileToDB(cacheFile))
                break;
        }
    }    
    /**
     * Reads one record in the format writeTo produced; called repeatedly on the open spool file.
     */
    protected abstract SQLCACHETYPE getCacheValueFrom(DataInput din) throws IOException;
    
    
    /**
     * Set after a batch failed with a duplicate-key error; while set, records are sent one per
     * batch so the offending one can be found and skipped. Cleared when a file is completely
     * written and deleted.
     */
    private boolean lastTryToWriteCacheFileToDBFoundDuplicateEntry = false;
    
    /**
     * Returns true only when every record of the file was inserted or skipped as a duplicate and
     * the file was deleted. The header is advanced after each successful batch, so a failure part
     * way through resumes at the first unsent record next time.
     */
    private boolean tryToWriteCacheFileToDB(File cacheFile)
    {
        boolean okToDelCacheFile = false;        
        ArrayList<SQLCACHETYPE> recordList = new ArrayList<SQLCACHETYPE>();        
        // Opened read-write because the header at offset 0 is rewritten as batches are stored.
        try (ReadBufferedRandomAccessFile raf = new ReadBufferedRandomAccessFile(cacheFile, "rw"))
        {
            // the file starts with the position of the first record not yet stored in the DB
            long fromPos = raf.readLong(), len;
            raf.seek(fromPos);
            len = raf.length();
            for(;;)
            {
                // Checked before reading, so a file whose header already points at its end, such
                // as a header-only file, is simply deleted.
                if(raf.getFilePointer() >= len)
                {
                    okToDelCacheFile = true;
                    cacheLogger.log(INFO, "disk->DB", "Cache file " + cacheFile + " completely written to DB");
                    break;
                }
                SQLCACHETYPE cachedRec = getCacheValueFrom(raf);                
                recordList.add(cachedRec);
                long curPos = raf.getFilePointer();                
                // A batch is sent when full, at the end of the file, or after every record while
                // the duplicate flag is set.
                if(lastTryToWriteCacheFileToDBFoundDuplicateEntry || recordList.size() >= memoryCacheMaxRecords || curPos >= len)
                {
                    try
                    {                        
                        writeRecordsToDB(recordList);                        
                        recordList.clear();
                        try
                        {
                            // The header moves only after the insert succeeded, so an interruption
                            // between the two resends that batch instead of skipping it; a failed
                            // header write is only logged and has the same effect.
                            raf.seek(0);
                            raf.writeLong(curPos);
                            raf.seek(curPos);
                        } catch(IOException ex)
                        {
                            cacheLogger.log(WARNING, "disk->DB", "Can't write position (" + curPos + ") of first data to store in file " + cacheFile, ex);
                        }                        
                    } catch(SQLException ex)
                    {
                        // Duplicates are recognized only by a BatchUpdateException whose message
                        // contains "Duplicate entry". The first time, the flag is set and the file
                        // is left for a later pass; on that pass records go one at a time, and one
                        // that still fails is skipped by moving the header past it.
                        if(ex instanceof BatchUpdateException && 
                                Tools.nonNullString(ex.getMessage()).contains("Duplicate entry"))
                        {
                            if(lastTryToWriteCacheFileToDBFoundDuplicateEntry)
                            {
                                cacheLogger.log(WARNING, "disk->DB", "Discarding duplicate entry " + recordList.get(0));
                                recordList.clear();
                                try
                                {
                                    raf.seek(0);
                                    raf.writeLong(curPos);
                                    raf.seek(curPos);
                                    continue;
                                } catch(IOException ex2)
                                {
                                    cacheLogger.log(WARNING, "disk->DB", "Discading duplicate entry: Can't write position (" + curPos + ") of first data to store in file " + cacheFile, ex2);
                                    continue;
                                }                                
                            }
                            lastTryToWriteCacheFileToDBFoundDuplicateEntry = true;
                            cacheLogger.log(WARNING, "disk->DB", 
                                    "Duplicate entry writing " + recordList.size() + " elements from " +
                                            cacheFile + "[" + fromPos + " - " + curPos + "] to DB: " + ex.getMessage());
                            cacheLogger.log(INFO, "disk->DB", "lastTryToWriteCacheFileToDBFoundDuplicateEntry=true");
                        } else if(ex instanceof SQLRecoverableException)
                        {                           
                            // A recoverable error is logged only when no earlier failure is
                            // recorded, so repeated retries stay quiet.
                            if(lastWriteToDBFailTime == 0)
                            {
                                cacheLogger.log(WARNING, "disk->DB", ex.getMessage());
                            }
                        } else                        
                            cacheLogger.log(WARNING, "disk->DB", "Can't write " + recordList.size() + " elements from " +
                                    cacheFile + "[" + fromPos + " - " + curPos + "] to DB", ex);
                        // Any SQL failure stamps the time used to pace later retries and leaves
                        // the file in place for the next attempt.
                        lastWriteToDBFailTime = currentTimeMillis();                       
                        break;                      
                    }                    
                }                
            }
        } catch(IOException ex)
        {
            cacheLogger.log(WARNING, "disk->DB", "Can't write file " + cacheFile, ex);
            lastWriteToDBFailTime = currentTimeMillis();
            return false;
        }        
        if(okToDelCacheFile)
        {
            // An undeletable file counts as a failure, so the scan stops; next time its header
            // already points at its end, so it is deleted without resending.
            if(!cacheFile.delete())
            {
                cacheLogger.log(WARNING, "disk->DB", "Can't delete file " + cacheFile);
                return false;
            }
            if(lastTryToWriteCacheFileToDBFoundDuplicateEntry)
            {
                cacheLogger.log(INFO, "disk->DB", "lastTryToWriteCacheFileToDBFoundDuplicateEntry=false");
                lastTryToWriteCacheFileToDBFoundDuplicateEntry = false;
            }
        }                
        return okToDelCacheFile;
    }

    public abstract String getTableName();
    protected abstract int getColumnCount();
    
    /**
     * Built once and cached, so getTableName and getColumnCount must not change afterwards.
     * Example: table t with 3 columns gives INSERT INTO t VALUES (?, ?, ?).
     */
    private String preparedInsertStatementQuery;
    protected String getPreparedInsertStatementQuery()
    {
        if(preparedInsertStatementQuery == null)
        {
            StringBuilder q = new StringBuilder("INSERT INTO ");
            q.append(getTableName()).append(" VALUES (");
            int n = getColumnCount();
            for(int i=0; i<n; i++)
            {
                if(i > 0)
                    q.append(", ");
                q.append("?");
            }
            q.append(")");
            preparedInsertStatementQuery = q.toString();
        }
        return preparedInsertStatementQuery;
    }
    
    /**
     * Binds one record's values; the INSERT names no columns, so they go in the table's column
     * order.
     */
    protected abstract void setInsertPreparedStatementObjects(PreparedStatement st, SQLCACHETYPE valueObject) throws SQLException;
    
    /**
     * Sends all records as one JDBC batch through connection.doBatch and returns the sum of the
     * update counts executeBatch reports; SQL errors reach the callers, which choose between
     * retry, spooling and duplicate handling.
     */
    private int writeRecordsToDB(final List<SQLCACHETYPE> records) throws SQLException
    {               
        Callable<Integer> callable = new Callable<Integer>()
        {
            @Override
            public Integer call() throws Exception
            {
                int insertCount = 0;
                PreparedStatement pst = connection.prepareStatement(getPreparedInsertStatementQuery());
                for(SQLCACHETYPE record : records)
                {
                    setInsertPreparedStatementObjects(pst, record);
                    pst.addBatch();
                }
                int[] rowCounts = pst.executeBatch();
                for(int i=0; i<rowCounts.length; i++)
                    insertCount += rowCounts[i];
                return insertCount;
            }
        };
        int insertCount = connection.doBatch(callable);
        cacheLogger.log(FINE, "writeRecordsToDB: written " + insertCount + " records");
        return insertCount;
    }      
    
        
    
    /**
     * Appends the batch to the current spool file and reports success. A file takes batches until
     * more than an hour (3600000 ms) has passed since the time in its name: one named for 1000 is
     * reused through 3601000, and a write at 3601001 starts a file named 000000003601001 plus the
     * extension. A new file starts with header value 8, the offset of the first record after the
     * 8-byte header.
     */
    protected boolean writeRecordsToDiskFile(List<SQLCACHETYPE> records)
    {        
        if(diskCacheDirectory == null)
            return false;
        if(lastWrittenFileTime == 0 || currentTimeMillis() - lastWrittenFileTime > 3600000L)
            lastWrittenFileTime = currentTimeMillis();
        
        String fileName = String.format("%015d." + diskCacheFileExt, lastWrittenFileTime);
        // Set before writing, so processDiskCache treats this file as the one still in use.
        lastWrittenFile = new File(diskCacheDirectory, fileName);        
        boolean existingFile = lastWrittenFile.isFile();
        // Remembered so a failed append can be cut back, leaving no partial record for
        // getCacheValueFrom to misread.
        long prevFileLength = lastWrittenFile.length();
        try (ReadBufferedRandomAccessFile raf = new ReadBufferedRandomAccessFile(lastWrittenFile, "rw"))
        {
            if(!existingFile)
                raf.writeLong(8);
            else
                raf.seek(raf.length());          
            for(SQLCACHETYPE record : records)
                record.writeTo(raf);
            cacheLogger.log(FINE, "writeRecordsToDiskFile: written " + records.size() + " records to " + lastWrittenFile);
            return true;
        } catch(IOException ex)
        {
            cacheLogger.log(WARNING, "memory->disk", "can't write " + records.size() + " records to file " + lastWrittenFile + prevFileLength, ex);
            // Truncating an existing file or deleting a new one keeps spool files made of whole
            // records only.
            if(existingFile)
            {
                try(RandomAccessFile f = new RandomAccessFile(lastWrittenFile, "rw"))
                {
                    f.setLength(prevFileLength);                    
                } catch(IOException ex1)
                {
                    cacheLogger.log(SEVERE, "memory->disk", "can't reset file " + lastWrittenFile + " to previous length " + prevFileLength, ex1);
                    
                }                
            } else
                lastWrittenFile.delete();            
        }
        return false;
    }
    /**
     * Secondary copy of every flushed batch in the same file format; processDiskCache scans only
     * diskCacheDirectory, so this class does not replay these files.
     */
    private File diskCacheDirectory2;
    private long lastWrittenFileTime2;
    private File lastWrittenFile2;

    /**
     * May be set only once and must differ from the main directory; either violation throws Error.
     */
    public void setDiskCacheDirectory2(File diskCacheDirectory2)
    {
        if(this.diskCacheDirectory2 != null)
            throw new Error("diskCacheDirectory2 already set");
        if(diskCacheDirectory != null &&
                diskCacheDirectory2.equals(diskCacheDirectory))
            throw new Error("diskCacheDirectory2 set to the same main disk cache dir");
        this.diskCacheDirectory2 = diskCacheDirectory2;
    }
            
    /**
     * Same format and steps as writeRecordsToDiskFile but with its own directory, file and
     * one-hour window, so the two spools rotate independently.
     */
    protected boolean writeRecordsToDiskFile2(List<SQLCACHETYPE> records)
    {
        if(diskCacheDirectory2 == null)
            return false;
        if(lastWrittenFileTime2 == 0 || currentTimeMillis() - lastWrittenFileTime2 > 3600000L)
            lastWrittenFileTime2 = currentTimeMillis();
        
        String fileName = String.format("%015d." + diskCacheFileExt, lastWrittenFileTime2);
        lastWrittenFile2 = new File(diskCacheDirectory2, fileName);        
        boolean existingFile = lastWrittenFile2.isFile();
        long prevFileLength = lastWrittenFile2.length();
        try (ReadBufferedRandomAccessFile raf = new ReadBufferedRandomAccessFile(lastWrittenFile2, "rw"))
        {
            if(!existingFile)
                raf.writeLong(8);
            else
                raf.seek(raf.length());          
            for(SQLCACHETYPE record : records)
                record.writeTo(raf);
            cacheLogger.log(FINE, "writeRecordsToDiskFile2: written " + records.size() + " records to " + lastWrittenFile2);
            return true;
        } catch(IOException ex)
        {
            cacheLogger.log(WARNING, "memory->disk2", "can't write " + records.size() + " records to file " + lastWrittenFile2 + prevFileLength, ex);
            if(existingFile)
            {
                try(RandomAccessFile f = new RandomAccessFile(lastWrittenFile2, "rw"))
                {
                    f.setLength(prevFileLength);                    
                } catch(IOException ex1)
                {
                    cacheLogger.log(SEVERE, "memory->disk2", "can't reset file " + lastWrittenFile2 + " to previous length " + prevFileLength, ex1);
                    
                }                
            } else
                lastWrittenFile2.delete();            
        }
        return false;
    }
    
    /**
     * Only flags a running handler; notifyAll wakes its wait so it enters the exit path at once.
     */
    public synchronized void requestWriteHandlerStop()
    {
        if(handlerThread != null)
        {
            stopRequested = true;
            notifyAll();
        }
    }
    
    /**
     * True from the handler's start until its exit path clears handlerThread.
     */
    public boolean isRequestWriteHandlerActive()
    {
        return handlerThread != null;
    }
    
    /**
     * Also names the handler thread and, with a suffix, the shutdown hook.
     */
    @Override
    public String toString()
    {
        return connection + "-WriteCache";
    }
    
    /**
     * Clock for row ages, retry pacing and spool file names; it must be on the same scale as
     * getCreationTime of the records.
     */
    protected abstract long currentTimeMillis();
    
    /**
     * Redeclares Vector's protected removeRange so the enclosing class can call it.
     */
    private static class WriteCacheVector<E> extends Vector<E>
    {

        @Override
        public synchronized void removeRange(int fromIndex, int toIndex)
        {
            super.removeRange(fromIndex, toIndex);
        }        
    }
}
