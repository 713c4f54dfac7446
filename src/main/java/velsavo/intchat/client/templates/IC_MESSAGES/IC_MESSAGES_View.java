/*
 * Declares what a messages view accepts: display colours, time ordering, recipient collapsing,
 * last-sender selection, send key combination, read-only mode and delivery of a received message.
 */
package velsavo.intchat.client.templates.IC_MESSAGES;

import velsavo.intchat.shared.xml.IntChatMessage;

interface IC_MESSAGES_View {
  public void setColors(int rgbIncoming, int rgbOutcoming);

  public void setShowTimesorted(boolean showTimesorted);

  public void setRecipientsCollapsed(boolean recipientsCollapsed);

  public void setSelectLastSender(boolean selectLastSender);

  public void receiveMessage( IntChatMessage icm );

  public void setSendCombination( IC_MESSAGES.SendCombination sendCombination );

  public void setReadOnly( boolean readOnly );
}
