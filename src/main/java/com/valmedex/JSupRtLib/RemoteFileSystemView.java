package com.valmedex.JSupRtLib;

import com.valmedex.JSupPublic.JSupInterface;
import com.valmedex.pub.Tools;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * <p>Questa e' la vista dei file system remoto</p>
 * 
 * <p>&Egrave; una <tt>FileSystemView</tt> che ottiene i suoi dati da un provider remoto</p>
 *
 */
public class RemoteFileSystemView extends FileSystemView implements JSupInterface {
    /**
     * Logical id of the remote provider; every query is addressed to it with the same timeout.
     */
    public final String id;
    private final int timeout;
    
    public RemoteFileSystemView(final String id, final int timeout) {
        super();
        
        this.id = id;
        this.timeout = timeout;
    }
    
    /**
     * Single point through which every request of this view leaves; subclasses can override it to
     * route or observe queries.
     */
    protected byte[] query(final String q) throws ClientServer.CSException {
        return ClientServer.makeCustomQuery(id, q, timeout);
    }
    
    /** 
     * <p>Ritorna la lista delle radici del file system remoto</p>
     */
    @Override
    public File[] getRoots() {
        try {
            // A failed query yields an empty array rather than null, so callers can iterate the
            // roots without a null check.
            return stringToFileAr(null, ClientServer.byteArrayToString(query("getRoots")));
        } catch (ClientServer.CSException e) {
            return new File[0];
        }
    }
    
    /**
     * <p>Controlla se lo specifico file dovrebbe essere visibile</p>
     * 
     * @param f
     *            File
     */
    @Override
    public boolean isHiddenFile(final File f) {
        try {
            // Boolean answers come back as a single byte, 1 or 0, and any non-zero first byte
            // counts as true. A failed query reads as false, as in the other boolean checks below.
            return query("isHiddenFile\n" + f.getPath())[0] != 0;
        } catch (ClientServer.CSException e) {
            return false;
        }
    }
    
    /**
     * <p>Controlla se lo specifico file &egrave; un file system base</p>
     */
    @Override
    public boolean isFileSystem(final File f) {
        try {
            return query("isFileSystem\n" + f.getPath())[0] != 0;
        } catch (ClientServer.CSException e) {
            return false;
        }
    }
    
    /**
     * <p>Controlla se la specifici cartella &egrave; radice di un file system</p>
     * 
     * @param dir
     *            Directory
     */
    @Override
    public boolean isFileSystemRoot(final File dir) {
        try {
            return query("isFileSystemRoot\n" + dir.getPath())[0] != 0;
        } catch (ClientServer.CSException e) {
            return false;
        }
    }
    
    /**
     * <p>Controlla se lo specifico file possa essere traversato (aperto come cartella)</p>
     */
    @Override
    public Boolean isTraversable(final File f) {
        try {
            return query("isTraversable\n" + f.getPath())[0] != 0;
        } catch (ClientServer.CSException e) {
            return false;
        }
    }
    
    /**
     * <p>Controlla se lo specifico file sia un disco</p>
     */
    @Override
    public boolean isDrive(final File dir) {
        try {
            return query("isDrive\n" + dir.getPath())[0] != 0;
        } catch (ClientServer.CSException e) {
            return false;
        }
    }
    
    /**
     * <p>Controlla se lo specifico file sia un disco floppy drive</p>
     */
    @Override
    public boolean isFloppyDrive(final File dir) {
        try {
            return query("isFloppyDrive\n" + dir.getPath())[0] != 0;
        } catch (ClientServer.CSException e) {
            return false;
        }
    }
    
    /**
     * <p>Controlla se lo specifico file sia un nodo di network</p>
     */
    @Override
    public boolean isComputerNode(final File dir) {
        try {
            return query("isComputerNode\n" + dir.getPath())[0] != 0;
        } catch (ClientServer.CSException e) {
            return false;
        }
    }
    
    /**
     * <p>Ritorna l'home directory.</p>
     */
    @Override
    public File getHomeDirectory() {
        try {
            // On failure null is returned instead of an exception, so callers must accept a
            // missing home directory.
            return new File(ClientServer.byteArrayToString(query("getHomeDirectory")));
        } catch (ClientServer.CSException e) {
            return null;
        }
    }
    
    /**
     * <p>Ritorna la default directory.</p>
     */
    @Override
    public File getDefaultDirectory() {
        try {
            return new File(ClientServer.byteArrayToString(query("getDefaultDirectory")));
        } catch (ClientServer.CSException e) {
            return null;
        }
    }
    
    /**
     * <p>Crea una nuova cartella un nome che sia unico nella cartella specificata.</p>
     * 
     * @param containingDir
     *            Cartella che contiene la nuova cartella
     * @throws IOException
     *             se l'operazione non riesce
     */
    @Override
    public File createNewFolder(final File containingDir) throws IOException {
        try {
            return new File(ClientServer.byteArrayToString(query("createNewFolder\n" + containingDir.getPath())));
            } catch (ClientServer.CSException e) {
            // FileSystemView declares only IOException here, so the transport error is rethrown as
            // one, keeping its message.
            throw new IOException(e.getMessage());
            }
        }
    
    /**
     * <p>Ritorna la parent directory del file o directory specificata.</p>
     * 
     * @param dir
     *            File
     */
    @Override
    public File getParentDirectory(final File dir) {
        // A null dir returns before any query is built, since dir.getPath() would throw.
        if (dir == null) return null;
        try {
            return new File(ClientServer.byteArrayToString(query("getParentDirectory\n" + dir.getPath())));
        } catch (ClientServer.CSException e) {
            // When the remote side cannot answer, the local parent of the path string is used
            // instead, e.g. /data/sub gives /data.
            return dir.getParentFile();
            }
        }
    
    /**
     * <p>Ritorna il nome visualizzato dell'oggetto file o directory.</p>
     * 
     * @param f
     *            File
     */
    @Override
    public String getSystemDisplayName(final File f) {
        try {
            return ClientServer.byteArrayToString(query("getSystemDisplayName\n" + f.getPath()));
        } catch (ClientServer.CSException e) {
            // On failure the base FileSystemView computes the name from the local File object, not
            // from the remote one.
            return super.getSystemDisplayName(f);
        }
    }
    
    /**
     * <p>Ritorna la descrizione di tipo dell'oggetto file o directory.</p>
     * 
     * @param f
     *            File
     */
    @Override
    public String getSystemTypeDescription(final File f) {
        try {
            return ClientServer.byteArrayToString(query("getSystemTypeDescription\n" + f.getPath()));
        } catch (ClientServer.CSException e) {
            return super.getSystemTypeDescription(f);
        }
    }
    
    /**
     * <p>Ritorna i file di una specifica cartella.</p>
     * 
     * @param dir
     *            Directory
     * @param useFileHiding
     *            true  se si vogliono ignorare i file nascosti
     */
    @Override
    public File[] getFiles(final File dir, final boolean useFileHiding) {
        try {
            // The blank line between the path and the hiding flag is the empty filter field. The
            // request therefore carries the four fields {"getFiles", dir, filter, flag} that the
            // server's getFiles checks for. With an empty filter the server goes through its local
            // view and honours the flag.
            return stringToFileAr(dir, ClientServer.byteArrayToString(query("getFiles\n" + dir.getPath() + "\n\n" + (useFileHiding ? "1" : "0"))));
        } catch (ClientServer.CSException e) {
            return new File[0];
        }
    }
    
    /**
     * <p>Ritorna true se la specifica cartella e un elemento padre di un relativo file o directory.</p>
     * 
     * @param folder
     *            Directory
     * @param file
     *            File
     */
    @Override
    public boolean isParent(final File folder, final File file) {
        try {
            return query("isParent\n" + folder.getPath() + "\n" + file.getPath())[0] != 0;
        } catch (ClientServer.CSException e) {
            return false;
        }
    }
    
    /**
     * <p>Ritorna l'icona di un File o FileSystem cosi come apparirebbe su un filesystem nativo.</p>
     * 
     * @param f
     *            <tt>File</tt> una cartella, un file system root o un disco file
     */
    @Override
    public Icon getSystemIcon(final File f) {
        // Icons are picked from the look-and-feel's generic folder and file icons rather than
        // fetched remotely. One isTraversable query decides which, and a failed query gives the
        // file icon.
        return f != null ? UIManager.getIcon(isTraversable(f).booleanValue() ? "FileView.directoryIcon" : "FileView.fileIcon") : null;
    }
    
    /**
     * <p>Ritorna il figlio come oggetto File standard.</p>
     * 
     * @param parent
     *            Cartella padre.
     * @param fileName
     *            Nome del nuovo oggetto File.
     */
    @Override
    public File getChild(final File parent, final String fileName) {
        // No query is sent: the child is built locally from parent and name by the inherited
        // createFileObject.
        return createFileObject(parent, fileName);
    }
    
    /**
     * <p>Trasforma una lista di file separati dal '\n' in un Array di File</p>
     * 
     * @param dir
     *            Directory di riferimento
     */
    protected File[] stringToFileAr(final File dir, final String files) {
        // The server sends bare names for getFiles and full paths for getRoots, so dir decides how
        // each line is rebuilt. With dir "/data" and "a.txt\nsub" this yields /data/a.txt and
        // /data/sub, while getRoots passes null and keeps each line as a whole path.
        final String[] s = Tools.splitString(files, '\n');
        final File[] fAr = new File[s.length];
        for (int i = 0; i < s.length; i++)
            fAr[i] = dir == null ? new File(s[i]) : new File(dir, s[i]);
        return fAr;
    }
    
    /**
     * <p>Questo e' il server del servizio di File System</p>
     */
    public static class FileSystemServiceProvider extends ClientServer.CustomServiceProvider {
        /**
         * The view whose answers are exported; every command is answered by delegating to it with
         * Files rebuilt from the received paths.
         */
        protected final FileSystemView localFileSystemView;
        
        /**
         * @param id
         *            Logicale del server
         * @param fileSystemView
         *            Vista locale da esportare
         * @throws CSException
         */
        public FileSystemServiceProvider(final String id, final FileSystemView fileSystemView) throws ClientServer.CSException {
            super(id, false, true);
            this.localFileSystemView = fileSystemView;
        }
        
        /**
         * <p>Questa e' la funzione principale di decodifica e dispatch di chiamata alle rispettive funzioni di FileSystemView</p>
         * 
         * @param query
         * @return risposta codificata in byte
         * @throws CSException
         *             per errori o eccezioni
         */
        @Override
        protected byte[] query(final String query) throws ClientServer.CSException {
            
            // Requests are '\n'-separated fields with the command name first. A path holding a
            // newline would be read as extra fields and fail the count checks below.
            String[] params = Tools.splitString(query, '\n');
            if (params[0].equals("getFiles")) return stringToByteAr(getFiles(params));
            if (params[0].equals("getRoots")) return stringToByteAr(getRoots());
            if (params[0].equals("isHiddenFile")) return new byte[] { (byte) (isHiddenFile(params) ? 1 : 0) };
            if (params[0].equals("isFileSystem")) return new byte[] { (byte) (isFileSystem(params) ? 1 : 0) };
            if (params[0].equals("isFileSystemRoot")) return new byte[] { (byte) (isFileSystemRoot(params) ? 1 : 0) };
            if (params[0].equals("isTraversable")) return new byte[] { (byte) (isTraversable(params) ? 1 : 0) };
            if (params[0].equals("isDrive")) return new byte[] { (byte) (isDrive(params) ? 1 : 0) };
            if (params[0].equals("isFloppyDrive")) return new byte[] { (byte) (isFloppyDrive(params) ? 1 : 0) };
            if (params[0].equals("isComputerNode")) return new byte[] { (byte) (isComputerNode(params) ? 1 : 0) };
            if (params[0].equals("isParent")) return new byte[] { (byte) (isParent(params) ? 1 : 0) };
            if (params[0].equals("createNewFolder")) return stringToByteAr(createNewFolder(params));
            if (params[0].equals("getParentDirectory")) return stringToByteAr(getParentDirectory(params));
            if (params[0].equals("getSystemDisplayName")) return stringToByteAr(getSystemDisplayName(params));
            if (params[0].equals("getSystemTypeDescription")) return stringToByteAr(getSystemTypeDescription(params));
            if (params[0].equals("getHomeDirectory")) return stringToByteAr(getHomeDirectory());
            if (params[0].equals("getDefaultDirectory")) return stringToByteAr(getDefaultDirectory());
            
            // The whole request text goes into the message, so the client sees which command was
            // not recognised.
            throw new ClientServer.CSException("bad query: " + query);
        }
        
        /**
         * <p>Ritorna i nomi dei file separati dal carattere '\n'</p>
         * 
         * @param params
         *            {"getFiles", Directory, Filtro (vuoto se assente), "1" per nascondere i file nascosti}
         * @throws CSException
         */
        private String getFiles(final String[] params) throws ClientServer.CSException {
            // Exactly four fields are required even with no filter, so an empty filter must still
            // be sent as an empty field.
            if (params.length != 4) throw new ClientServer.CSException("bad getFiles parameters count: " + params.length);
            final File dir = new File(params[1]);
            
            File[] list;
            
            // A non-empty filter lists the directory straight through File.listFiles, bypassing
            // the exported view, so the hiding flag in params[3] is not applied on this branch.
            if (Tools.notEmpty(params[2])) {
                final FileFilter ff = new Tools.Files.Filter(params[2], params[2]);
                list = dir.listFiles(ff);
            } else list = localFileSystemView.getFiles(dir, params[3].equals("1"));
            
            // File.listFiles returns null when dir is not a readable directory; the exception
            // reaches the client, whose getFiles then returns an empty array.
            if (list == null) throw new ClientServer.CSException("null");
            else return packFileAr(list);
        }
        
        /**
         * <p>Controlla se lo specifico file dovrebbe essere visibile</p>
         * 
         * @param params
         *            {"isHiddenFile", File}
         * @throws CSException
         */
        private boolean isHiddenFile(final String[] params) throws ClientServer.CSException {
            if (params.length != 2) throw new ClientServer.CSException("bad isHiddenFile parameters count: " + params.length);
            return localFileSystemView.isHiddenFile(new File(params[1]));
        }
        
        /**
         * @param params
         *            {"isFileSystem", File}
         * @throws CSException
         */
        private boolean isFileSystem(final String[] params) throws ClientServer.CSException {
            if (params.length != 2) throw new ClientServer.CSException("bad isFileSystem parameters count: " + params.length);
            return localFileSystemView.isFileSystem(new File(params[1]));
        }
        
        /**
         * @param params
         *            {"isFileSystemRoot", File}
         * @throws CSException
         */
        private boolean isFileSystemRoot(final String[] params) throws ClientServer.CSException {
            if (params.length != 2) throw new ClientServer.CSException("bad isFileSystemRoot parameters count: " + params.length);
            return localFileSystemView.isFileSystemRoot(new File(params[1]));
        }
        
        /**
         * <p>Controlla se lo specifico file possa essere traversato (aperto come cartella)</p>
         * 
         * @param params
         *            {"isTraversable", File}
         * @throws CSException
         */
        private boolean isTraversable(final String[] params) throws ClientServer.CSException {
            if (params.length != 2) throw new ClientServer.CSException("bad isTraversable parameters count: " + params.length);
            return localFileSystemView.isTraversable(new File(params[1]));
        }
        
        /**
         * @param params
         *            {"isDrive", File}
         * @throws CSException
         */
        private boolean isDrive(final String[] params) throws ClientServer.CSException {
            if (params.length != 2) throw new ClientServer.CSException("bad isDrive parameters count: " + params.length);
            return localFileSystemView.isDrive(new File(params[1]));
        }
        
        /**
         * <p>Controlla se lo specifico file sia un disco floppy drive</p>
         * 
         * @param params
         *            {"isFloppyDrive", File}
         * @throws CSException
         */
        private boolean isFloppyDrive(final String[] params) throws ClientServer.CSException {
            if (params.length != 2) throw new ClientServer.CSException("bad isFloppyDrive parameters count: " + params.length);
            return localFileSystemView.isFloppyDrive(new File(params[1]));
        }
        
        /**
         * <p>Controlla se lo specifico file sia un nodo di network</p>
         * 
         * @param params
         *            {"isComputerNode", File}
         * @throws CSException
         */
        private boolean isComputerNode(final String[] params) throws ClientServer.CSException {
            if (params.length != 2) throw new ClientServer.CSException("bad isComputerNode parameters count: " + params.length);
            File dir = new File(params[1]);
            return localFileSystemView.isComputerNode(dir);
            }
        
        /**
         * <p>Ritorna true se la specifica cartella e un elemento padre di un relativo file o directory.</p>
         * 
         * @param params
         *            {"isParent", Directory, File}
         * @throws CSException
         */
        private boolean isParent(final String[] params) throws ClientServer.CSException {
            if (params.length != 3) throw new ClientServer.CSException("bad isParent parameters count: " + params.length);
            return localFileSystemView.isParent(new File(params[1]), new File(params[2]));
        }
        
        /**
         * <p>Crea una nuova cartella un nome che sia unico nella cartella specificata.</p>
         * 
         * @param params
         *            {"createNewFolder", Cartella che contiene la nuova cartella}
         * @throws CSException
         *             se l'operazione non riesce
         */
        private String createNewFolder(final String[] params) throws ClientServer.CSException {
            if (params.length != 2) throw new ClientServer.CSException("bad createNewFolder parameters count: " + params.length);
            try {
                return localFileSystemView.createNewFolder(new File(params[1])).getPath();
            } catch (IOException e) {
                // Only the message of the IOException crosses to the client, which wraps it again
                // as an IOException.
                throw new ClientServer.CSException(e.getMessage());
            }
        }
        
        /**
         * <p>Ritorna la parent directory del file o directory specificata.</p>
         * 
         * @param params
         *            {"getParentDirectory", File}
         * @throws CSException
         */
        private String getParentDirectory(final String[] params) throws ClientServer.CSException {
            if (params.length != 2) throw new ClientServer.CSException("bad getParentDirectory parameters count: " + params.length);
            return localFileSystemView.getParentDirectory(new File(params[1])).getPath();
        }
        
        /**
         * @param params
         *            {"getSystemDisplayName", File}
         * @throws CSException
         */
        private String getSystemDisplayName(final String[] params) throws ClientServer.CSException {
            if (params.length != 2) throw new ClientServer.CSException("bad getSystemDisplayName parameters count: " + params.length);
            return localFileSystemView.getSystemDisplayName(new File(params[1]));
        }
        
        /**
         * @param params
         *            {"getSystemTypeDescription", File}
         * @throws CSException
         */
        private String getSystemTypeDescription(final String[] params) throws ClientServer.CSException {
            if (params.length != 2) throw new ClientServer.CSException("bad getSystemTypeDescription parameters count: " + params.length);
            return localFileSystemView.getSystemTypeDescription(new File(params[1]));
        }
        
        /**
         * @throws CSException
         */
        private String getHomeDirectory() throws ClientServer.CSException {
            return localFileSystemView.getHomeDirectory().getPath();
        }
        
        /**
         * @throws CSException
         */
        private String getDefaultDirectory() throws ClientServer.CSException {
            return localFileSystemView.getDefaultDirectory().getPath();
        }
        
        /**
         * <p>Ritorna i path completi delle radici separati dal carattere '\n'</p>
         * 
         * @throws CSException
         */
        private String getRoots() throws ClientServer.CSException {
            File[] list = localFileSystemView.getRoots();
            if (list == null) throw new ClientServer.CSException("null");
            // le radici non hanno un nome: si trasmette il path completo
            final StringBuilder s = new StringBuilder();
            // Paths are joined with '\n' between entries and none after the last.
            for (int i = 0; i < list.length; i++)
                s.append(i > 0 ? '\n' : "").append(list[i].getPath());
            return s.toString();
            }
        
        /**
         * <p>Trasforma una lista di file in una singola stringa separata dal carattere '\n'</p>
         * 
         * @param fAr
         * @return concatenazione senza spazi
         */
        protected String packFileAr(final File[] fAr) {
            final StringBuilder s = new StringBuilder();
            for (int i = 0; i < fAr.length; i++)
                s.append(i > 0 ? '\n' : "").append(fAr[i].getName());
            return s.toString();
        }
    }
}
