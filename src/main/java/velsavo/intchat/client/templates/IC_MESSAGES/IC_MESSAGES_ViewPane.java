/*
 * Extends the simple message pane with a recipients row and clickable links in each message.
 * addMessage builds a header with a sender link and a select-all icon, a row whose id is the
 * message id holding recipient links or "...", and the body. Per message id it records the full
 * recipients HTML, the sender and recipient user ids, and whether the list is expanded. The
 * hyperlink listener reads these maps: a recipients link swaps that row between "..." and the full
 * list, a user link selects one user, and the select link selects the sender and all recipients
 * through the platform.
 */
package velsavo.intchat.client.templates.IC_MESSAGES;

import velsavo.intchat.shared.util.HTMLMisc;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ResourceBundle;

public class IC_MESSAGES_ViewPane extends IC_MESSAGES_SimpleViewPane {

  public IC_MESSAGES_ViewPane(velsavo.intchat.client.api.Platform platform) {
    super(platform);

    this.addHyperlinkListener( new javax.swing.event.HyperlinkListener() {
      public void hyperlinkUpdate(javax.swing.event.HyperlinkEvent evt) {
        // Only activated links are handled; entered and exited events do nothing.
        if( evt.getEventType() == javax.swing.event.HyperlinkEvent.EventType.ACTIVATED ) {
          javax.swing.text.html.HTMLDocument doc = (javax.swing.text.html.HTMLDocument) getDocument();
          String descr = evt.getDescription();
          // The text after "recipients?" is the message id, which is both the id of the recipients
          // row and the key of every map.
          if( descr.startsWith(RECIPIENTS) ) {
            String id = descr.substring( RECIPIENTS.length() );
            try {
              javax.swing.text.Element elem = doc.getElement(id);
              if( elem != null ) {
                boolean isExpanded = Boolean.valueOf(recipientsExpanded.get(id)).booleanValue();
                // An expanded row is redrawn as DOTS and a collapsed one as the stored full list,
                // keeping the message's colour class.
                doc.setInnerHTML(
                    elem,
                    getRecipientsHTMLRow(
                        Long.parseLong(id),
                        isExpanded?DOTS:recipientsHM.get(id),
                        messagesColors.get(id)
                    )
                );
                recipientsExpanded.put(id,new Boolean(!isExpanded)); //New reversed expand status.
              }
            } catch(Exception e) {
              e.printStackTrace();
            }
          } else if (descr.startsWith(USER) ) {
            // A "user?" href carries a numeric user id, which the platform is asked to select.
            _platform.selectUser( Integer.parseInt(descr.substring(USER.length())) );
          } else if( descr.startsWith(SELECT) ) {
            // A "select?" href carries a message id, whose stored sender and recipient ids are
            // selected together.
            _platform.selectUsers(recipientsUIDs.get(descr.substring(SELECT.length())).getUIDs());
          }
        }
      }
    } );
  }

  /**
   * These maps have no field initializers, so the values set here while the superclass constructor
   * runs survive; adding an initializer would overwrite them afterwards.
   */
  public void reset() {
    this.reset( null, this._rgbIncoming, this._rgbOutcoming );

    this.recipientsHM = new java.util.HashMap<String,String>();
    this.recipientsUIDs = new java.util.HashMap<String,RecipientsUIDs>();
    this.messagesColors = new java.util.HashMap<String,String>();
    this.recipientsExpanded = new java.util.HashMap<String,Boolean>();
    this.messageTimestamps = new ArrayList<Timestamp>();
    Runtime.getRuntime().gc();
  }

  public boolean addMessage(velsavo.intchat.shared.xml.IntChatMessage icm) {
    if(icm==null) return false;
    try {
      javax.swing.text.html.HTMLDocument doc = (javax.swing.text.html.HTMLDocument) getDocument();

      long messageID = icm.getID();
      {
        String messageIDstr = Long.toString(messageID);
        if(messagesColors.containsKey(messageIDstr)) return true;
        int senderID = icm.getFrom();
        String htmlClass;
        if(senderID != _platform.getApplicationOwner())
          htmlClass = INCOMING_CLASS;
        else
          htmlClass = OUTCOMING_CLASS;

        // recipients
        int[] to = icm.getTo();
        java.util.ArrayList<String> names = new java.util.ArrayList<String>();
        java.util.HashMap<String,String> names_ids = new java.util.HashMap<String,String>();
        for( int i = 0; i < to.length; i++ ) {
          String username = _platform.getUsername(to[i]);
          names.add(username);
          // The map is keyed by name, so if two recipients share a name, both links carry the id
          // seen last.
          names_ids.put(username, Integer.toString(to[i]));
        }
        // Recipients are listed alphabetically by name, each as a user link coloured by the
        // message's class.
        java.util.Collections.sort( names );
        StringBuffer recipientsBuffer = new StringBuffer();
        for( int i = 0; i < names.size(); i++ ) {
          if( recipientsBuffer.length() > 0 ) recipientsBuffer.append(", ");
          String username = names.get(i);
          recipientsBuffer.append(
              "<a href="+USER+names_ids.get(username)+" "+
              "class="+htmlClass+">"+
              usernameToHTML(username)+
              "</a>"
          );
        }
        String recipients = recipientsBuffer.toString();
        names = null;
        names_ids = null;
        recipientsBuffer = null;
        RecipientsUIDs ruids = new RecipientsUIDs();
        // The sender comes first, then the recipients in the message's order; an id present in
        // both is kept twice.
        ruids.add( icm.getFrom() );
        ruids.add( icm.getTo() );

        recipientsHM.put( messageIDstr, recipients );
        recipientsUIDs.put( messageIDstr, ruids );
        // The expanded flag starts as the opposite of the collapse setting read now, so a later
        // setRecipientsCollapsed affects only new messages.
        recipientsExpanded.put( messageIDstr, new Boolean(!isRecipientsCollapsed()) );
        if( isRecipientsCollapsed() )
          recipients = DOTS;

        messagesColors.put(messageIDstr,htmlClass);

        String theme = icm.getHeadText();
        if(theme!=null && theme.length()>0)
          theme = adoptStringToHTML(theme,"<h2 class="+htmlClass+">","</h2>");
        else
          theme = "";

        Timestamp messageTimestamp = icm.getDate();
        // The header row gets the timestamp id used for time-sorted insertion, the recipients row
        // gets the message id used by the toggle link, and the select icon's alt text comes from
        // the resource bundle.
        String message = "<tr id='"+messageTimestamp.toString()+"'>"+
                         "<td width=99% valign=top class="+htmlClass+"><b>["+
                     DateFormat.getDateTimeInstance().format(new java.util.Date(icm.getDate().getTime()))+"] - <u>"+
                     SENDER+"</u>: <i><a href="+USER+senderID+" class="+htmlClass+">"+usernameToHTML(_platform.getUsername(senderID))+"</a></i></b></td>"+
                     "<td width=1% valign=top align=right><a href="+SELECT+messageID+"><img src="+IC_MESSAGES_ViewPane.class.getResource("/velsavo/intchat/client/img/node-select-all.png")+
                       " alt=\""+
                       ResourceBundle.getBundle("velsavo/intchat/client/templates/IC_MESSAGES/i18n/IC_MESSAGES").getString("velsavo.intchat.client.templates.IC_MESSAGES.IC_MESSAGES_ViewPane.SELECT_ALL")+
                       "\" border=0></a></td></tr>"+
                     "<tr id="+messageID+">"+
                     getRecipientsHTMLRow(messageID,recipients,htmlClass)+
                     "</tr>"+
                     "<tr><td class="+htmlClass+" colspan=2>"+theme+
                     adoptStringToHTML(icm.getBodyText(),"<p>","</p>")+
                     "</td></tr>";

        // Inserting before the next later message's header row keeps this message's three rows
        // together.
        this.messageTimestamps.add( messageTimestamp );
        Collections.sort( this.messageTimestamps );
        // Determine where to insert this message.
        if( this._showTimesorted && this.messageTimestamps.indexOf(messageTimestamp) < this.messageTimestamps.size()-1 )
          doc.insertBeforeStart(doc.getElement(this.messageTimestamps.get(this.messageTimestamps.indexOf(messageTimestamp)+1).toString()),message);
        else
          doc.insertBeforeEnd(this.tableEnd,message);
      }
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

  private static String usernameToHTML(String username) {
    return HTMLMisc.loadReplacements(String.valueOf(username), tag_signs);
  }

  /**
   * Returns the cells of the recipients row; the listener puts them into the row with
   * setInnerHTML.
   */
  private String getRecipientsHTMLRow(long messageID, String recipients, String htmlClass) {
    // Only the exact string DOTS gives the single non-wrapping cell; any list, an empty one
    // included, goes into a nested table so names can wrap beside the label.
    if(recipients.compareTo(DOTS)==0)
      return(
          "<td nowrap colspan=2 valign=top class="+htmlClass+"><b><a href="+RECIPIENTS+messageID+" "+
          "class="+htmlClass+">"+
          RECIPIENTSSTR+
          "</a>:&nbsp;"+
          recipients+
          "</b></td>"
      );

      return(
        "<td valign=top colspan=2><table cellspacing=0 cellpadding=0 border=0><tr><td nowrap valign=top class="+htmlClass+">"+
        "<b><a href="+RECIPIENTS+messageID+" class="+htmlClass+">"+RECIPIENTSSTR+
        "</a>:&nbsp;</b></td><td valign=top class="+htmlClass+">"+
        "<b>"+recipients+"</b></td></tr></table></td>"
      );
  }

  public boolean isRecipientsCollapsed() {
    return recipientsCollapsed;
  }

  public void setRecipientsCollapsed(boolean recipientsCollapsed) {
    this.recipientsCollapsed = recipientsCollapsed;
  }

  /**
   * Holds the user ids of one message; each add copies them into a new array that is one or
   * uid.length longer.
   */
  private class RecipientsUIDs {

    public RecipientsUIDs() {
      this.uids = new int[0];
    }

    /**
     * Returns the held array itself, not a copy.
     */
    public int[] getUIDs() {
      return( uids );
    }

    public void add(int uid) {
      int[] uids_new = new int[this.uids.length+1];
      System.arraycopy( this.uids, 0, uids_new, 0, this.uids.length );
      uids_new[this.uids.length] = uid;
      this.uids = null;
      this.uids = uids_new;
    }

    /**
     * For example, [5] plus [7, 9] gives [5, 7, 9].
     */
    public void add(int[] uid) {
      int[] uids_new = new int[this.uids.length+uid.length];
      System.arraycopy( this.uids, 0, uids_new, 0, this.uids.length );
      System.arraycopy( uid, 0, uids_new, this.uids.length, uid.length );
      this.uids = null;
      this.uids = uids_new;
    }

    private int[] uids;
  }

  /**
   * Maps a message id to its full recipient links HTML, kept for expanding a collapsed row.
   */
  private java.util.HashMap<String,String>        recipientsHM;
  private java.util.HashMap<String,RecipientsUIDs> recipientsUIDs;
  /**
   * Maps a message id to whether its recipients row currently shows the full list.
   */
  private java.util.HashMap<String,Boolean>       recipientsExpanded;
  private boolean recipientsCollapsed             = IC_MESSAGES.DEFAULT_RECIPIENTS_COLLAPSED;
  /**
   * Href prefix of the link that toggles a recipients row, followed by the message id.
   */
  private static final String RECIPIENTS       = "recipients?";
  private static final String SELECT              = "select?";
  /**
   * Placeholder shown for collapsed recipients, also compared in getRecipientsHTMLRow to choose
   * the row layout.
   */
  private static final String DOTS             = "...";
  /**
   * Localized labels are loaded once, when the class is initialized.
   */
  private static String SENDER                    = ResourceBundle.getBundle("velsavo/intchat/client/templates/IC_MESSAGES/i18n/IC_MESSAGES").getString("velsavo.intchat.client.templates.IC_MESSAGES.IC_MESSAGES_ViewPane.SENDER");
  private static String RECIPIENTSSTR             = ResourceBundle.getBundle("velsavo/intchat/client/templates/IC_MESSAGES/i18n/IC_MESSAGES").getString("velsavo.intchat.client.templates.IC_MESSAGES.IC_MESSAGES_ViewPane.RECIPIENTS");
}
