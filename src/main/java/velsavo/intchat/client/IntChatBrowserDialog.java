package velsavo.intchat.client;

import velsavo.intchat.client.api.Pipe;
import velsavo.intchat.client.api.concurrent.SwingWorker;
import velsavo.intchat.shared.IntChatConstants;
import velsavo.intchat.shared.util.Base64;

import java.awt.Dialog;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashSet;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.html.FormSubmitEvent;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A modal window showing the server's HTML pages. It follows their links and submits their forms
 * (GET or POST, redirects followed), saves the page at the <code>SAVE_DOCUMENT</code> link, opens
 * <code>target=_blank</code> links in another window, and sends a file field as the Base64 text of
 * the chosen file's bytes. The constructors show the window and return when it is closed.
 */
public class IntChatBrowserDialog extends JDialog implements HyperlinkListener
{
  private final JEditorPane pane = new JEditorPane();
  /** The page shown, as the server sent it; what SAVE_DOCUMENT writes. */
  private byte[] page = new byte[0];
  
  public IntChatBrowserDialog(Dialog owner, URL url, int width, int height)
  {
    // Modal: the setVisible call at the end of init returns only when this window is closed.
    super(owner, true);
    init(url, width, height);
  }
  
  public IntChatBrowserDialog(Frame owner, URL url, int width, int height)
  {
    super(owner, true);
    init(url, width, height);
  }
  
  private void init(URL url, int width, int height)
  {
    setTitle("Internal Chat Client");
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    HTMLEditorKit kit = new HTMLEditorKit();
    // Form submissions come to hyperlinkUpdate, so POST, file fields and redirects are ours.
    kit.setAutoFormSubmission(false);
    pane.setEditorKit(kit);
    pane.setEditable(false);
    pane.addHyperlinkListener(this);
    new IntChatCutCopyPastePopupMenu().assignToTextComponent(pane);
    getContentPane().add(new JScrollPane(pane));
    setSize(width, height);
    setLocationRelativeTo(getOwner());
    // Started before setVisible, since on this modal window that call blocks until the window is
    // closed. The page fills in once loaded.
    load(url, null);
    setVisible(true);
  }
  
  /**
   * Requests the page off the Swing thread and shows it there.
   * @param form The url-encoded form data to POST, or <code>null</code> for a GET
   */
  private void load(final URL url, final String form)
  {
    new SwingWorker<HttpURLConnection>()
    {
      private byte[] bytes;
      
      @Override protected HttpURLConnection doInBackground() throws Exception
      {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        // Present form data turns the request into a POST.
        if(form != null)
        {
          conn.setDoOutput(true);
          // FormView encodes the fields in the default charset.
          conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + Charset.defaultCharset().name());
          OutputStream out = conn.getOutputStream();
          // Url-encoded data is plain ASCII. The charset in the header tells the server how to
          // read the decoded bytes.
          out.write(form.getBytes("US-ASCII"));
          out.close();
        }
        // A redirect after a POST is followed with a GET.
        InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getErrorStream gives null when the error response has no body. The bytes then stay empty
        // and done shows the status instead.
        if(in != null)
        {
          new Pipe().pipe(this, in, out, null);
          in.close();
        }
        // Empty when the response had no body.
        bytes = out.toByteArray();
        return conn;
      }
      
      @Override protected void done(HttpURLConnection conn)
      {
        // Without a connection nothing changes and the previous page stays.
        if(conn == null) return;
        try
        {
          // An empty body becomes a heading with the status, such as "404 Not Found".
          if(bytes.length == 0)
            bytes = ("<html><body><h3>" + conn.getResponseCode() + " " + conn.getResponseMessage() + "</h3></body></html>").getBytes(IntChatConstants.ENCODING);
          HTMLEditorKit kit = (HTMLEditorKit)pane.getEditorKit();
          // A fresh document for each page, so nothing of the previous page's content or base is
          // kept.
          HTMLDocument doc = (HTMLDocument)kit.createDefaultDocument();
          // Relative links (Servlet;jsessionid=...) resolve against the page's final address.
          doc.setBase(conn.getURL());
          kit.read(new InputStreamReader(new ByteArrayInputStream(bytes), IntChatConstants.ENCODING), doc, 0);
          pane.setDocument(doc);
          // Set only after the read succeeds, so SAVE_DOCUMENT writes the page on screen.
          page = bytes;
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }.execute();
  }
  
  public void hyperlinkUpdate(HyperlinkEvent e)
  {
    // ENTERED and EXITED, which come from hovering, are ignored.
    if(e.getEventType() != HyperlinkEvent.EventType.ACTIVATED) return;
    if(e instanceof FormSubmitEvent)
    {
      FormSubmitEvent fse = (FormSubmitEvent)e;
      // A GET form's data is already in its URL.
      try
      {
        load(fse.getURL(), fse.getMethod() == FormSubmitEvent.MethodType.POST ? withFiles(fse.getData()) : null);
      }
      catch(IOException ioe)
      {
        showError(ioe);
      }
      return;
    }
    // Compared with the link as written, not its resolved URL, so this link is never requested.
    if(IntChatConstants.SAVE.equals(e.getDescription()))
    {
      save();
      return;
    }
    // The anchor's attributes, or null when the link's element carries no A tag.
    AttributeSet a = e.getSourceElement() == null ? null : (AttributeSet)e.getSourceElement().getAttributes().getAttribute(HTML.Tag.A);
    // A _blank link opens a new window of the same size over this one. Being modal, that window
    // blocks until it is closed.
    if(a != null && "_blank".equals(a.getAttribute(HTML.Attribute.TARGET)))
      new IntChatBrowserDialog(this, e.getURL(), getWidth(), getHeight());
    else
      load(e.getURL(), null);
  }
  
  /**
   * Replaces the value of each file field (the path FormView sends) with the Base64 text of the
   * file's bytes, which UserEdit2 stores as it is.
   */
  private String withFiles(String data) throws IOException
  {
    // The names of the file inputs in the page shown, which is the submitted form's own page.
    HashSet<String> files = new HashSet<String>();
    ElementIterator it = new ElementIterator(pane.getDocument());
    for(Element el = it.next(); el != null; el = it.next())
    {
      AttributeSet a = el.getAttributes();
      if(a.getAttribute(StyleConstants.NameAttribute) == HTML.Tag.INPUT && "file".equals(a.getAttribute(HTML.Attribute.TYPE)))
        files.add((String)a.getAttribute(HTML.Attribute.NAME));
    }
    StringBuilder sb = new StringBuilder();
    String charset = Charset.defaultCharset().name();
    // Each field is name=value with both parts url-encoded. Fields without a name or without '='
    // pass unchanged.
    String[] fields = data.split("&");
    for(int j = 0; j < fields.length; j++)
    {
      String field = fields[j];
      int i = field.indexOf('=');
      // Names are decoded before the lookup, because the set holds them as written in the page.
      if(i > 0 && files.contains(URLDecoder.decode(field.substring(0, i), charset)))
      {
        // The whole file is read into memory. A read failure stops the submission, and
        // hyperlinkUpdate shows the error.
        byte[] bytes = Files.readAllBytes(new File(URLDecoder.decode(field.substring(i + 1), charset)).toPath());
        // Keeps "name=" and url-encodes the Base64 text like every other value. For example,
        // "doc=C%3A%5Ca.txt" becomes "doc=" followed by the encoded text.
        field = field.substring(0, i + 1) + URLEncoder.encode(Base64.encode(bytes), charset);
      }
      // '&' goes between fields, never before the first one.
      sb.append(sb.length() > 0 ? "&" : "").append(field);
    }
    return sb.toString();
  }
  
  private void save()
  {
    JFileChooser fc = new JFileChooser();
    // Cancelling the chooser saves nothing.
    if(fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
    {
      try
      {
        // Writes the raw bytes as received, replacing an existing file of that name.
        Files.write(fc.getSelectedFile().toPath(), page);
      }
      catch(IOException ioe)
      {
        showError(ioe);
      }
    }
  }
  
  private void showError(Exception e)
  {
    // Shows the full stack trace as the message.
    JOptionPane.showMessageDialog(this, IntChatMainFrame.exceptionToString(e), "Internal Chat Client", JOptionPane.ERROR_MESSAGE);
  }
}
