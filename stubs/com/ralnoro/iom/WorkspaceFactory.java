// Stand-in for the maker's workspace-server client library (not available): opens a local workspace.
// Its log echoes the code submitted. Of the code it runs only the plainest statements: FILENAME name
// TEMP empties that fileref, and a DATA step writes the quoted texts of its PUT statements, a line
// each, to the fileref of its FILE statement (to the log without one). Everything else is not run.
package com.ralnoro.iom;

import com.ralnoro.iom.SAS.IBinaryStream;
import com.ralnoro.iom.SAS.IFileService;
import com.ralnoro.iom.SAS.IFileref;
import com.ralnoro.iom.SAS.ILanguageService;
import com.ralnoro.iom.SAS.IWorkspace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

        /** The log echoes the code; then its FILENAME TEMP and DATA step FILE/PUT/RUN statements run. */
        public synchronized void Submit(String code) {
            m_log.append(code);
            if (!code.endsWith("\n"))
                m_log.append('\n');
            String file = null;
            StringBuffer step = null;
            Vector statements = statements(code);
            for (int i = 0; i < statements.size(); i++) {
                String[] w = ((String) statements.get(i)).trim().split("[\\s'\"]+", 4);
                String k = w[0].toLowerCase();
                if (k.equals("filename") && w.length > 2 && w[2].equalsIgnoreCase("temp"))
                    new File(m_dir, w[1].toLowerCase()).delete();
                else if (k.equals("data")) {
                    step = new StringBuffer();
                    file = null;
                }
                else if (step != null && k.equals("file") && w.length > 1)
                    file = w[1];
                else if (step != null && k.equals("put"))
                    step.append(texts((String) statements.get(i))).append('\n');
                else if (step != null && k.equals("run")) {
                    write(file, step.toString());
                    step = null;
                }
            }
        }

        /** Splits code at the semicolons outside quotes and comments; outside quotes, % masks the next character. */
        private Vector statements(String code) {
            Vector v = new Vector();
            StringBuffer st = new StringBuffer();
            char quote = 0;
            for (int i = 0; i < code.length(); i++) {
                char c = code.charAt(i);
                if (quote == 0 && code.startsWith("/*", i)) {
                    int end = code.indexOf("*/", i + 2);
                    i = end < 0 ? code.length() : end + 1;
                    continue;
                }
                if (quote == 0 && c == ';') {
                    v.add(st.toString());
                    st.setLength(0);
                    continue;
                }
                st.append(c);
                if (quote == 0 && c == '%' && i + 1 < code.length())
                    st.append(code.charAt(++i));
                else if (quote == 0 && (c == '\'' || c == '"'))
                    quote = c;
                else if (c == quote)
                    quote = 0;
            }
            return v;
        }

        /** The quoted texts of a PUT statement, joined; a doubled quote stands for one. */
        private String texts(String put) {
            StringBuffer s = new StringBuffer();
            Matcher m = Pattern.compile("'((?:[^']|'')*)'|\"((?:[^\"]|\"\")*)\"").matcher(put);
            while (m.find())
                s.append(m.group(1) != null ? m.group(1).replace("''", "'") : m.group(2).replace("\"\"", "\""));
            return s.toString();
        }

        private void write(String fileref, String text) {
            if (fileref == null) {
                m_log.append(text);
                return;
            }
            try (Writer w = new OutputStreamWriter(new FileOutputStream(new File(m_dir, fileref.toLowerCase()), true), "UTF-8")) {
                w.write(text);
            }
            catch (IOException e) {
                m_log.append("ERROR: ").append(e.getMessage()).append('\n');
            }
        }

        public synchronized String FlushLog(int maxChars) {
            int n = Math.min(maxChars, m_log.length());
            String text = m_log.substring(0, n);
            m_log.delete(0, n);
            return text;
        }

        /** No procedure runs, so nothing is ever listed. */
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
