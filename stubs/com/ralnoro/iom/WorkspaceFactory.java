// Stand-in for the maker's workspace-server client library (not available): opens a local workspace with no language engine.
package com.ralnoro.iom;

import com.ralnoro.iom.SAS.IBinaryStream;
import com.ralnoro.iom.SAS.IFileService;
import com.ralnoro.iom.SAS.IFileref;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IWorkspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

public class WorkspaceFactory {
    public WorkspaceFactory() {
    }

    /**
     * The server properties (host, port, protocol, userName, password) are not used: the
     * workspace is local. Its filerefs are files in a directory of its own, removed on Close.
     */
    public IWorkspace createWorkspaceByServer(Properties props) throws IOException {
        return new LocalWorkspace(Files.createTempDirectory("workspace").toFile());
    }

    private static class LocalWorkspace implements IWorkspace, ILanguageService, IFileService {
        private File m_dir;
        private StringBuffer m_log = new StringBuffer();
        private boolean m_closed = false;

        LocalWorkspace(File dir) {
            m_dir = dir;
        }

        public ILanguageService LanguageService() {
            return this;
        }

        public IFileService FileService() {
            return this;
        }

        public void Utilities() {
            if (m_closed)
                throw new IllegalStateException("The workspace is closed.");
        }

        public void Close() {
            File[] files = m_dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++)
                    files[i].delete();
            }
            m_dir.delete();
            m_closed = true;
        }

        /** No language engine runs the code: it is kept, and the log echoes it. */
        public synchronized void Submit(String code) {
            m_log.append(code);
            if (!code.endsWith("\n"))
                m_log.append('\n');
        }

        public synchronized String FlushLog(int maxChars) {
            int n = Math.min(maxChars, m_log.length());
            String text = m_log.substring(0, n);
            m_log.delete(0, n);
            return text;
        }

        /** Nothing runs, so nothing is ever listed. */
        public String FlushList(int maxChars) {
            return "";
        }

        public synchronized void Reset() {
            m_log.setLength(0);
        }

        public IFileref UseFileref(String name) {
            return new LocalFileref(new File(m_dir, name.toLowerCase()));
        }
    }

    private static class LocalFileref implements IFileref {
        private File m_file;

        LocalFileref(File file) {
            m_file = file;
        }

        /** A fileref that nothing has written to reads as empty, like a new TEMP file. */
        public IBinaryStream OpenBinaryStream(int openMode) throws IOException {
            return new LocalBinaryStream(m_file.exists() ? new FileInputStream(m_file) : InputStream.nullInputStream());
        }
    }

    private static class LocalBinaryStream implements IBinaryStream {
        private InputStream m_in;

        LocalBinaryStream(InputStream in) {
            m_in = in;
        }

        public void Read(int count, SASIOMDefs.OctetSeqHolder data) throws IOException {
            byte[] buf = new byte[count];
            int n = m_in.read(buf);
            data.value = n <= 0 ? new byte[0] : Arrays.copyOf(buf, n);
        }

        public void Close() throws IOException {
            m_in.close();
        }
    }
}
