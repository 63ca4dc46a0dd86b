/*
 * Shows one file in a panel with two cards: a read-only editor pane for text and html, and a label
 * that shows either a gif image or a status message. setContent stores the file and its content
 * type and calls configurePanel, which picks the card. Gif types load at once into the label,
 * while other files are read as UTF-8 on a background thread and the result is handed back to the
 * event thread. Before html is shown, fixupHtml removes or rewrites markup by plain string search,
 * and message texts come from the shared client properties.
 */
package com.ralnoro.email.client.report.sas;

import com.ralnoro.email.client.EmailServerClientUtils;
import com.ralnoro.email.server.BulkEmailUtils;

import java.awt.CardLayout;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 *
 * Small pane that previews a file
 * as html, text or a gif image.
 *
 */
public class BasicWebPanel
    extends JPanel
{
    private static final long serialVersionUID = 1L;
    private JEditorPane m_html_pane = null;
    private JScrollPane m_html_sp = null;
    private JLabel m_gif_pane = null;
    private JScrollPane m_gif_sp = null;
    private File m_file = null;
    /**
     * Content type as passed to setContent; configurePanel searches it for "gif" and later gives
     * it to the editor pane as its content type.
     */
    private String m_ct = null;
    private JPanel m_me = null;
    /**
     * Switches between the two cards named "html" and "gif"; the names given to add in the
     * constructor must match those passed to show.
     */
    private CardLayout m_card_layout = new CardLayout();
    /**
     * Shared by every instance and read once when the class loads; it supplies the no-content,
     * loading and error messages by key.
     */
    static Properties m_props = EmailServerClientUtils.getProperties();

    public BasicWebPanel()
    {
        super();

        m_html_pane = new JEditorPane();
        m_html_pane.setEditable(false);
        m_html_sp = new JScrollPane(m_html_pane);

        m_gif_pane = new JLabel();
        m_gif_sp = new JScrollPane(m_gif_pane);

        // Kept so the loader thread below can name this panel; inside its anonymous classes, this
        // is the thread or its runnable.
        m_me = this;
        setLayout(m_card_layout);
        add(m_html_sp, "html");
        add(m_gif_sp, "gif");
        // No file is set yet, so this shows the no-content message on the label card.
        configurePanel();
    }

    /**
     * Replaces the shown content; a null file returns the panel to the no-content message. Setting
     * the same File object again starts a second load, and both results pass the identity check in
     * the loader.
     */
    public void setContent(File file, String ct)
    {
        m_file = file;
        m_ct = ct;
        configurePanel();
    }

    private void configurePanel()
    {
        // A null file shows the no-content message and starts no load.
        if (m_file == null) {
            m_gif_pane.setText(m_props.getProperty("BasicWebPanel.NoContent.txt"));
            m_card_layout.show(this, "gif");
            return;
        }

        try {
            // Any content type containing "gif" anywhere takes the image path; a null content type
            // with a non-null file throws here and ends in the catch below, which shows the
            // no-content message.
            if (m_ct.indexOf("gif") != -1) {
                // The icon is built from the file's URL in this call, so the label card can be
                // shown straight away.
                ImageIcon ic = new ImageIcon(m_file.toURL());
                // Clears any earlier message so only the image shows.
                m_gif_pane.setText("");
                m_gif_pane.setIcon(ic);
                m_card_layout.show(this, "gif");
            }
            else {
                m_card_layout.show(this, "html");
                // Plain text mode first, so the loading message is not parsed as markup.
                m_html_pane.setContentType("text/plain");
                m_html_pane.setText(m_props.getProperty("BasicWebPanel.Loading.txt"));
                // The file is read on a separate thread; the loading message stays until the
                // event thread below replaces it, and only while this file is still the one set,
                // so a load that ends after a newer setContent is dropped.
                final File file = m_file;
                Thread t = new Thread() {
                    public void run() {
                        String text = null;
                        try {
                            // A read failure leaves text null, which the event-thread step below
                            // turns into the error message.
                            text = BulkEmailUtils.getStreamString(new FileInputStream(file), "UTF-8");
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        final String loaded = text;
                        // Swing components are changed only on the event thread, so the result is
                        // queued there rather than set from this thread.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                if (file != m_file) {
                                    return;
                                }
                                // On a failed read the label card replaces the html card and shows
                                // the error text.
                                if (loaded == null) {
                                    m_gif_pane.setText(m_props.getProperty("BasicWebPanel.Error.txt"));
                                    m_card_layout.show(m_me, "gif");
                                }
                                else if (Boolean.getBoolean("ShowHtmlText")) {
                                    m_html_pane.setContentType("text/plain");
                                    m_html_pane.setText(loaded);
                                }
                                else {
                                    // Otherwise the caller's content type is applied, for example
                                    // text/html, and the text goes through fixupHtml first.
                                    m_html_pane.setContentType(m_ct);
                                    m_html_pane.setText(fixupHtml(loaded));
                                }
                            }
                        });
                    }
                };
                t.start();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            m_gif_pane.setText(m_props.getProperty("BasicWebPanel.NoContent.txt"));
            m_card_layout.show(this, "gif");
        }
    }

    /**
     * Strips html content
     * that the Swing text pane
     * does not handle.
     * 
     * @param html - text to be fixed up
     * @return - fixed up text
     */
    private String fixupHtml(String html)
    {
        // Setting the system property NoHtmlFixup to true returns the text unchanged.
        if (Boolean.getBoolean("NoHtmlFixup")) return html;
        
        // replaceAll takes a regex, but these patterns hold no special characters, so each matches
        // its literal text. Only these bare lowercase tags match: "<col span=2>" or "<TBODY>" stay
        // as they are.
        html = html.replaceAll("<col>", "");
        html = html.replaceAll("<colgroup>", "");
        html = html.replaceAll("</colgroup>", "");
        html = html.replaceAll("<thead>", "");
        html = html.replaceAll("</thead>", "");
        html = html.replaceAll("<tbody>", "");
        html = html.replaceAll("</tbody>", "");
        html = html.replaceAll("<noscript></noscript>", "");

        // The scans below edit this one buffer in place, so an index found by indexOf is valid
        // only until the next delete.
        StringBuffer sbuffer = new StringBuffer(html);
        int pos = 0;

        // Basic text pane chokes on these
        // Intercept and delete them
        
        try {
            
            pos = 0;
            // Removes each style block from "<style" through the end of "</style>", whose 8
            // characters give the endpos+8; for "a<style>x</style>b" the delete spans indices 1 to
            // 17 and leaves "ab". Only the exact lowercase and uppercase spellings are matched, so
            // "<Style" is kept.
            pos = sbuffer.indexOf("<style");
            while (pos!=-1 && pos<sbuffer.length())  {
                int endpos = sbuffer.indexOf("</style>");
                // Without a closing tag the loop stops and the rest of the text stays as it is.
                if (endpos==-1) break;
                sbuffer.delete(pos, endpos+8);
                pos = sbuffer.indexOf("<style");
            }

            // Style tags can be upper or lowercase
            
            pos = 0;
            pos = sbuffer.indexOf("<STYLE");
            while (pos!=-1 && pos<sbuffer.length())  {
                int endpos = sbuffer.indexOf("</STYLE>");
                if (endpos==-1) break;
                sbuffer.delete(pos, endpos+8);
                pos = sbuffer.indexOf("<STYLE");
            }
            
            pos = 0;
            // A tag ending in "/>" loses the "/" and a whitespace character before it. For "<br />"
            // the '>' is at index 5, so indices 3 and 4 are deleted, giving "<br>"; "<br/>" loses
            // only index 3. The img and br loops below do the same.
            pos = sbuffer.indexOf("<area", pos);
            while (pos!=-1 && pos<sbuffer.length())  {
                // Walks forward from the tag start to its first '>'.
                while (pos<sbuffer.length()) {
                    if (sbuffer.charAt(pos)!='>') {
                        pos++;
                        continue;
                    }
                    // Only a '/' directly before the '>' is removed; a tag without one is left
                    // alone.
                    if (sbuffer.charAt(pos-1)=='/') {
                        sbuffer.delete(Character.isWhitespace(sbuffer.charAt(pos-2)) ? pos-2 : pos-1, pos);
                        // After the delete the '>' sits one or two places back, so the next search
                        // starts at or just past it.
                        pos--;
                    }
                    break;
                }
                // The next search starts from the '>' just reached, so each tag is handled once.
                pos = sbuffer.indexOf("<area", pos);
            }
            
            pos = 0;
            pos = sbuffer.indexOf("<AREA", pos);
            while (pos!=-1 && pos<sbuffer.length())  {
                while (pos<sbuffer.length()) {
                    if (sbuffer.charAt(pos)!='>') {
                        pos++;
                        continue;
                    }
                    if (sbuffer.charAt(pos-1)=='/') {
                        sbuffer.delete(Character.isWhitespace(sbuffer.charAt(pos-2)) ? pos-2 : pos-1, pos);
                        pos--;
                    }
                    break;
                }
                pos = sbuffer.indexOf("<AREA", pos);
            }
            
            pos = 0;
            pos = sbuffer.indexOf("<img", pos);
            while (pos!=-1 && pos<sbuffer.length())  {
                while (pos<sbuffer.length()) {
                    if (sbuffer.charAt(pos)!='>') {
                        pos++;
                        continue;
                    }
                    if (sbuffer.charAt(pos-1)=='/') {
                        sbuffer.delete(Character.isWhitespace(sbuffer.charAt(pos-2)) ? pos-2 : pos-1, pos);
                        pos--;
                    }
                    break;
                }
                pos = sbuffer.indexOf("<img", pos);
            }
            
            pos = 0;
            pos = sbuffer.indexOf("<IMG", pos);
            while (pos!=-1 && pos<sbuffer.length())  {
                while (pos<sbuffer.length()) {
                    if (sbuffer.charAt(pos)!='>') {
                        pos++;
                        continue;
                    }
                    if (sbuffer.charAt(pos-1)=='/') {
                        sbuffer.delete(Character.isWhitespace(sbuffer.charAt(pos-2)) ? pos-2 : pos-1, pos);
                        pos--;
                    }
                    break;
                }
                pos = sbuffer.indexOf("<IMG", pos);
            }
            
            
            pos = 0;
            pos = sbuffer.indexOf("<br", pos);
            while (pos!=-1 && pos<sbuffer.length())  {
                while (pos<sbuffer.length()) {
                    if (sbuffer.charAt(pos)!='>') {
                        pos++;
                        continue;
                    }
                    if (sbuffer.charAt(pos-1)=='/') {
                        sbuffer.delete(Character.isWhitespace(sbuffer.charAt(pos-2)) ? pos-2 : pos-1, pos);
                        pos--;
                    }
                    break;
                }
                pos = sbuffer.indexOf("<br", pos);
            }
            
            pos = 0;
            pos = sbuffer.indexOf("<BR", pos);
            while (pos!=-1 && pos<sbuffer.length())  {
                while (pos<sbuffer.length()) {
                    if (sbuffer.charAt(pos)!='>') {
                        pos++;
                        continue;
                    }
                    if (sbuffer.charAt(pos-1)=='/') {
                        sbuffer.delete(Character.isWhitespace(sbuffer.charAt(pos-2)) ? pos-2 : pos-1, pos);
                        pos--;
                    }
                    break;
                }
                pos = sbuffer.indexOf("<BR", pos);
            }
            
            pos = 0;
            pos = sbuffer.indexOf("<meta", pos);
            while (pos!=-1 && pos<sbuffer.length()) {
                // Deletes the meta tag from its "<" through its first '>'; the search resumes at
                // the same index because the text after it has moved left into that place.
                int endpos = sbuffer.indexOf(">", pos);
                // A meta tag with no '>' after it ends the loop.
                if (endpos==-1) break;
                sbuffer.delete(pos, endpos+1);
                pos = sbuffer.indexOf("<meta", pos);
             }
            
            pos = 0;
            pos = sbuffer.indexOf("<META", pos);
            while (pos!=-1 && pos<sbuffer.length()) {
                int endpos = sbuffer.indexOf(">", pos);
                if (endpos==-1) break;
                sbuffer.delete(pos, endpos+1);
                pos = sbuffer.indexOf("<META", pos);
             }
            
            pos = 0;
            // Script blocks are deleted starting at the opening tag, with the end taken from the
            // next closing tag after it, uppercase first and then lowercase; with no closing tag
            // the rest stays.
            pos = sbuffer.indexOf("<SCRIPT", pos);
            while (pos!=-1 && pos<sbuffer.length()) {
                int endpos = sbuffer.indexOf("</SCRIPT>", pos);
                if (endpos==-1) break;
                sbuffer.delete(pos, endpos+10);
                pos = sbuffer.indexOf("<SCRIPT", pos);
             }

            pos = 0;
            pos = sbuffer.indexOf("<script", pos);
            while (pos!=-1 && pos<sbuffer.length()) {
                int endpos = sbuffer.indexOf("</script>", pos);
                if (endpos==-1) break;
                sbuffer.delete(pos, endpos+10);
                pos = sbuffer.indexOf("<script", pos);
             }

            return sbuffer.toString();
            
        }
        catch(Exception e) {
            e.printStackTrace();
            return html;
        }
    }
}
