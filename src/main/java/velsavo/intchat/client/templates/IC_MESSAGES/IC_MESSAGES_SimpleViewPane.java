/*
 * Shows chat messages as HTML rows in a read-only Swing editor pane, inside a table whose element
 * id is "messages". addMessage skips ids already in messagesColors and picks a CSS class by
 * whether the sender is the application owner. It turns head and body text into HTML through
 * adoptStringToHTML and smiliesToHTML. It then inserts the rows at the table end or, when time
 * sorting is on, before the next later message. reset builds a fresh HTMLDocument whose style
 * sheet carries the two colours, and updateUI reloads the current content into such a document, so
 * shown messages survive a colour or look-and-feel change.
 */
package velsavo.intchat.client.templates.IC_MESSAGES;

import velsavo.intchat.client.api.Platform;
import velsavo.intchat.shared.util.HTMLMisc;

import java.awt.Insets;
import java.io.StringWriter;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.UIManager;

public class IC_MESSAGES_SimpleViewPane extends javax.swing.JEditorPane {

  public IC_MESSAGES_SimpleViewPane(velsavo.intchat.client.api.Platform platform) {
    super( "text/html", null );
    this._platform = platform;
    this.setBackground( UIManager.getColor("TextArea.background") );
    this.setContentType( "text/html" );
    this.setEditable( false );
    this.setMargin( new Insets(0,0,0,0) );
    this.setTransferHandler( new IC_MESSAGES_TransferHandler() );
    velsavo.intchat.client.IntChatCutCopyPastePopupMenu ccpPopupMenu = new velsavo.intchat.client.IntChatCutCopyPastePopupMenu();
    ccpPopupMenu.assignToTextComponent( this );

    // This calls the most derived reset(), so a subclass sets up its own maps here, before its own
    // field initializers run.
    this.reset();
  }

  public void reset() {
    // Clears the pane to the empty table and drops all per-message state, so a message id shown
    // before is added again afterwards.
    this.reset(null,this._rgbIncoming,this._rgbOutcoming);

    this.messagesColors = new java.util.HashMap<String, String>();
    this.messageTimestamps = new java.util.ArrayList<Timestamp>();
    // This only asks the JVM to collect garbage; no state depends on it.
    Runtime.getRuntime().gc();
  }

  /**
   * Returns true when the message is shown now or was shown already, and false for null input or
   * when building or inserting its HTML throws.
   */
  public boolean addMessage(velsavo.intchat.shared.xml.IntChatMessage icm) {
    if(icm==null) return false;
    try {
      javax.swing.text.html.HTMLDocument doc = (javax.swing.text.html.HTMLDocument) this.getDocument();

      long messageID = icm.getID();
      {
        String messageIDstr = Long.toString(messageID);
        // messagesColors doubles as the set of shown ids, so a second message with the same id is
        // ignored but still reported as success.
        if(this.messagesColors.containsKey(messageIDstr)) return true;
        int senderID = icm.getFrom();
        String htmlClass;
        // A message from the application owner gets the outcoming class and any other sender the
        // incoming one; the class selects the colour rule in the style sheet.
        if(senderID != this._platform.getApplicationOwner())
          htmlClass = INCOMING_CLASS;
        else
          htmlClass = OUTCOMING_CLASS;
        this.messagesColors.put(messageIDstr,htmlClass);

        String theme = icm.getHeadText();
        // A null or empty head gives no heading at all; otherwise each of its lines becomes its
        // own h2 element.
        if(theme!=null && theme.length()>0)
          theme = adoptStringToHTML(theme,"<h2 class="+htmlClass+">","</h2>");
        else
          theme = "";

        Timestamp messageTimestamp = icm.getDate();
        // The first row carries the timestamp's toString as its id, which the time-sorted
        // insertion looks up; inserting before that row keeps both rows of a message together.
        String message = "<tr id='"+messageTimestamp.toString()+"'>"+
                         "<td valign=top class="+htmlClass+"><b><u>["+
                     DateFormat.getDateTimeInstance().format(new java.util.Date(icm.getDate().getTime()))+"] - "+
                     "<i>"+usernameToHTML(this._platform.getUsername(senderID))+":</i></u></b></td></tr>"+
                     "<tr><td class="+htmlClass+">"+theme+
                     adoptStringToHTML(icm.getBodyText(),"<p>","</p>")+
                     "</td></tr>";

        this.messageTimestamps.add( messageTimestamp );
        // The list is sorted after every add, so a message's index is its place in time order. For
        // example, with t1 and t3 shown, adding t2 gives [t1, t2, t3]; t2 is not last, so its rows
        // go before the row whose id is t3's string. With equal timestamps indexOf finds the
        // first, so the new rows land before the existing row with that id.
        Collections.sort( this.messageTimestamps );
        // Determine where to insert this message.
        if( this._showTimesorted && this.messageTimestamps.indexOf(messageTimestamp) < this.messageTimestamps.size()-1 )
          doc.insertBeforeStart(doc.getElement(this.messageTimestamps.get(this.messageTimestamps.indexOf(messageTimestamp)+1).toString()),message);
        else
          doc.insertBeforeEnd(this.tableEnd,message);
      }
      // Moving the caret to the document end brings the end of the content into view, even when
      // the rows were inserted higher up.
      this.setCaretPosition( doc.getLength() );

    } catch(Exception e) {
      e.printStackTrace();
      // Not shown: the ID and the time are no longer kept, so a retry shows it
      this.messagesColors.remove(Long.toString(icm.getID()));
      this.messageTimestamps.remove(icm.getDate());
      return false;
    }
    return true;
  }

  /**
   * The maps are not touched here, which is what lets updateUI rebuild the document while keeping
   * the per-message state.
   */
  protected void reset(String initHtml, int rgbIncoming, int rgbOutcoming) {
    if(initHtml==null || initHtml.length()==0) initHtml = INIT_HTML;
    javax.swing.text.html.HTMLDocument doc = new javax.swing.text.html.HTMLDocument(this.initializeStyleSheet(rgbIncoming,rgbOutcoming));
    // An HTMLDocument built directly has no parser, and the insert methods used by addMessage
    // throw IllegalStateException without one.
    doc.setParser( new javax.swing.text.html.parser.ParserDelegator() );
    this.setDocument( doc );
    this.setText( initHtml );

    // addMessage needs tableEnd to be the messages table; if the loaded HTML lacks that id, the
    // full reset() starts over with INIT_HTML and clears all message state.
    this.tableEnd = doc.getElement( MESSAGES_ID );
    if( this.tableEnd==null ) this.reset();
  }

  private javax.swing.text.html.StyleSheet initializeStyleSheet(int rgbIncoming, int rgbOutcoming) {
    StringBuffer ssContent = new StringBuffer();
    java.awt.Font stdFont = UIManager.getFont("TextField.font");
    // Font and background are read from the current look-and-feel defaults each time a document is
    // built.
    ssContent.append("body {font-family:"+stdFont.getFontName()+
                     ";font-size:"+stdFont.getSize()+
                     "pt;"+
                     "background-color:#"+
                     colorToText(UIManager.getColor("TextArea.background"))+
                     ";}\n");
    ssContent.append("p {margin-top:0pt;margin-bottom:2pt;}\n");
    ssContent.append("h2 {font-size:130%;margin-top:4pt;margin-bottom:6pt;font-style:italic;font-weight:bold;}\n");
    ssContent.append("a {text-decoration:underline;}\n");
    // These two class rules are what colour incoming and outgoing rows.
    ssContent.append("."+INCOMING_CLASS+" {color:"+rgbToText(rgbIncoming)+";}\n");
    ssContent.append("."+OUTCOMING_CLASS+" {color:"+rgbToText(rgbOutcoming)+";}\n");
    javax.swing.text.html.StyleSheet ss = new javax.swing.text.html.StyleSheet();
    try {
      ss.loadRules( new java.io.StringReader(ssContent.toString()), null );
    } catch(java.io.IOException ioe) {
      ioe.printStackTrace();
    }
    return ss;
  }

  private static String usernameToHTML(String username) {
    // String.valueOf turns a null name into the text "null" before HTMLMisc.loadReplacements
    // applies the tag_signs map.
    return HTMLMisc.loadReplacements(String.valueOf(username), tag_signs);
  }

  private String rgbToText(int rgb) {
    return( colorToText(new java.awt.Color(rgb)) );
  }

  /**
   * Each channel becomes two lowercase hex digits, zero-padded below 16; for example r=10, g=255,
   * b=0 gives "0aff00".
   */
  private String colorToText(java.awt.Color color) {
    int r = color.getRed();
    int g = color.getGreen();
    int b = color.getBlue();

    return( ( r<16 ? "0" : "" )+Integer.toHexString( r )+
            ( g<16 ? "0" : "" )+Integer.toHexString( g )+
            ( b<16 ? "0" : "" )+Integer.toHexString( b ) );
  }

  /**
   * Wraps every line in openTag/closeTag, keeping leading spaces as &nbsp; because HTML collapses
   * them. For example, "  a<b\n:)" with <p></p> gives "<p>&nbsp;&nbsp;a&lt;b</p><p><img ...></p>".
   * Null input gives "", without tags. Trailing empty lines are dropped by split.
   */
  protected String adoptStringToHTML(String input, String openTag, String closeTag) {
    if(input==null) return "";
    StringBuffer sb = new StringBuffer( openTag );
    StringBuffer replacement = new StringBuffer();
    // An empty input still splits into one empty line, so it yields openTag followed by closeTag,
    // such as "<p></p>".
    String[] lines = input.split("\n");
    for( int i = 0,j,len; i < lines.length; i++ ) {
      if( i > 0 )
        sb.append( closeTag+openTag );
      // j counts the leading spaces while one &nbsp; is collected per space.
      for( j = 0,len = lines[i].length(); j < len && lines[i].charAt(j) == ' '; j++ ) {
        replacement.append( "&nbsp;" );
      }
      // A line of only spaces gets no &nbsp; prefix and becomes an empty element; "   " gives
      // "<p></p>".
      if( j == len ) {
        lines[i] = "";
        replacement.setLength( 0 );
      } else if( j > 0 ) {
        lines[i] = lines[i].substring( j );
      }
      // Angle brackets are escaped in the same pass that substitutes smilies, and the &nbsp; prefix
      // is added apart: escaping first would read an escape followed by ")" ("&lt;)") as the wink
      // ";)", escaping last would escape the inserted img tags.
      sb.append( replacement ).append( smiliesToHTML(lines[i]) );
      replacement.setLength( 0 );
    }
    sb.append(closeTag);
    return sb.toString();
  }

  /**
   * One pass from left to right: a smiley becomes its img tag, "<" and ">" their escapes. No
   * smiley is a prefix of another, so the first match is the only one.
   */
  private static String smiliesToHTML(String line) {
    StringBuffer sb = new StringBuffer();
    // k advances by the length of the matched smiley or by one character.
    for( int k = 0; k < line.length(); ) {
      String smiley = null;
      for( Iterator<String> iter = smilies.keySet().iterator(); iter.hasNext(); ) {
        String key = iter.next();
        // Every key is tried at position k, so a line ":-)x" matches ":-)", appends its img tag
        // and moves k by 3 to "x".
        if( line.startsWith(key,k) ) smiley = key;
      }
      if( smiley != null ) {
        sb.append( smilies.get(smiley) );
        k += smiley.length();
      } else {
        // Any other character is copied as is, except "<" and ">", which become their escapes.
        String c = line.substring( k, k+1 );
        sb.append( tag_signs.containsKey(c) ? tag_signs.get(c) : c );
        k++;
      }
    }
    return sb.toString();
  }

  /**
   * The document is rebuilt from its own serialized HTML, so style sheet and look-and-feel values
   * apply afresh while the maps and tableEnd lookup carry on.
   */
  public void updateUI() {
    final javax.swing.text.Document doc = this.getDocument();
    if (doc != null && doc instanceof javax.swing.text.html.HTMLDocument) {
      StringWriter out = new StringWriter();
      try {
        this.getEditorKit().write(out,doc,0,doc.getLength());
      } catch(Exception e) {
        e.printStackTrace();
      }
      StringBuffer buf = out.getBuffer();
      // Remove style tag
      for(int styleStart = buf.indexOf("<style"); styleStart > -1; styleStart = buf.indexOf("<style")) {
        buf.replace(styleStart, buf.indexOf("</style>")+"</style>".length(), "");
      }
      this.reset(buf.toString(),this._rgbIncoming,this._rgbOutcoming);
    }
    super.updateUI();
  }

  /**
   * The document is rebuilt only when a colour really changes; the new values are stored first
   * because updateUI reads them.
   */
  public void setColors(int rgbIncoming, int rgbOutcoming) {
    if( this._rgbIncoming != rgbIncoming ||
        this._rgbOutcoming != rgbOutcoming ) {
      this._rgbIncoming = rgbIncoming;
      this._rgbOutcoming = rgbOutcoming;
      this.updateUI();
    }
  }

  /**
   * The flag only decides where later messages are inserted; rows already shown keep their order.
   */
  public void setShowTimesorted(boolean showTimesorted) {
    if( this._showTimesorted != showTimesorted ) {
      this._showTimesorted = showTimesorted;
      if( this._showTimesorted  ) {
      }
    }
  }

  public int getIncomingColor() {
    return( this._rgbIncoming );
  }

  public int getOutcomingColor() {
    return( this._rgbOutcoming );
  }

  // ***PROTECTED FIELDS SECTION***
  protected int                        _rgbIncoming = IC_MESSAGES.DEFAULT_INCOMING_COLOR;
  protected int                        _rgbOutcoming = IC_MESSAGES.DEFAULT_OUTCOMING_COLOR;
  protected boolean                    _showTimesorted = IC_MESSAGES.DEFAULT_SHOW_TIMESORTED;
  /**
   * Id of the table that holds every message row; reset looks it up to set tableEnd.
   */
  private static final String          MESSAGES_ID = "messages";
  /**
   * Prefix of hrefs that name a user, followed by the numeric user id.
   */
  protected static final String        USER = "user?";
  protected static final String        INCOMING_CLASS = "incoming";
  protected static final String        OUTCOMING_CLASS = "outcoming";
  private static final String          INIT_HTML = "<html><body marginheight=3 marginwidth=3 topmargin=3 leftmargin=3 bottommargin=3 rightmargin=3><table width=100% cellspacing=0 cellpadding=0 border=0 id="+MESSAGES_ID+"></table></body></html>";
  protected static java.util.HashMap<String,String> smilies = new java.util.HashMap<String,String>();
  protected static java.util.HashMap<String,String> tag_signs = new java.util.HashMap<String,String>();
  /**
   * Maps a message id, as a decimal string, to the CSS class its rows use.
   */
  protected java.util.HashMap<String,String>        messagesColors;
  /**
   * Holds one timestamp per shown message, sorted after each add.
   */
  protected java.util.ArrayList<Timestamp>          messageTimestamps;
  protected Platform                                _platform;
  /**
   * The messages table element, at whose end new rows are appended.
   */
  protected javax.swing.text.Element                tableEnd;

  // ***STATIC STATEMENTS***
  static {
    // Each smiley, with and without a nose, maps to an img tag pointing at an image resource
    // beside this class.
    smilies.put(":)",  "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/smile.gif")+">");
    smilies.put(":-)", "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/smile.gif")+">");
    smilies.put(";)",  "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/wink.gif")+">");
    smilies.put(";-)", "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/wink.gif")+">");
    smilies.put(":(",  "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/frown.gif")+">");
    smilies.put(":-(", "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/frown.gif")+">");
    smilies.put(":D",  "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/biggrin.gif")+">");
    smilies.put(":-D", "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/biggrin.gif")+">");
    smilies.put(":p",  "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/tonque.gif")+">");
    smilies.put(":-p", "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/tonque.gif")+">");
    smilies.put(":P",  "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/tonque.gif")+">");
    smilies.put(":-P", "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/tonque.gif")+">");
    smilies.put(":o",  "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/redface.gif")+">");
    smilies.put(":-o", "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/redface.gif")+">");
    smilies.put(":O",  "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/redface.gif")+">");
    smilies.put(":-O", "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/redface.gif")+">");
    smilies.put(":0",  "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/redface.gif")+">");
    smilies.put(":-0", "<img src="+IC_MESSAGES_SimpleViewPane.class.getResource("smile/redface.gif")+">");
    tag_signs.put("<","&lt;");
    tag_signs.put(">","&gt;");
  }
}
