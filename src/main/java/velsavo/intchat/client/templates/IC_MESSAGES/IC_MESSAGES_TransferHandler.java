package velsavo.intchat.client.templates.IC_MESSAGES;

import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.TransferHandler;
import javax.swing.text.AttributeSet;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyledDocument;
import javax.swing.text.html.HTML;

/**
 * Copies the selection of a messages pane as plain text, with each smiley image turned back into
 * its text (the shortest one, e.g. ":)" rather than ":-)"). Nothing can be pasted or dropped.
 */
class IC_MESSAGES_TransferHandler extends TransferHandler {

	@Override
	public int getSourceActions(JComponent c) {
		// Only copying is offered, so a transfer never removes text from the pane.
		return COPY;
	}

	@Override
	protected Transferable createTransferable(JComponent c) {
		JTextComponent tc = (JTextComponent)c;
		int start = tc.getSelectionStart(), end = tc.getSelectionEnd();
		// With no selection this returns null, so nothing reaches the clipboard.
		if (start == end)
			return null;
		Document doc = tc.getDocument();
		StringBuffer text = new StringBuffer();
		try {
			// The loop takes one leaf at a time, clipped to the selection: for a selection 3..10
			// over leaves 0..5 and 5..12, it takes 3..5, then 5..10.
			for (int pos = start; pos < end; ) {
				Element leaf = (doc instanceof StyledDocument) ? ((StyledDocument)doc).getCharacterElement(pos) : null;
				int leafEnd = (leaf != null) ? Math.min(leaf.getEndOffset(), end) : end;
				String smiley = (leaf != null) ? smileyFor(leaf.getAttributes()) : null;
				// A smiley leaf adds its whole text even when only part of it is selected.
				text.append(smiley != null ? smiley : doc.getText(pos, leafEnd - pos));
				pos = leafEnd;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return new StringSelection(text.toString());
	}

	/**
	 * The text of the smiley whose image the element shows, or null when it is no smiley image.
	 */
	private static String smileyFor(AttributeSet attributes) {
		if (attributes.getAttribute(javax.swing.text.StyleConstants.NameAttribute) != HTML.Tag.IMG)
			return null;
		// This string must be built exactly like the values in the smilies map, or no image
		// matches.
		String img = "<img src=" + attributes.getAttribute(HTML.Attribute.SRC) + ">";
		String smiley = null;
		for (Iterator<Map.Entry<String, String>> iter = IC_MESSAGES_SimpleViewPane.smilies.entrySet().iterator(); iter.hasNext(); ) {
			Map.Entry<String, String> entry = iter.next();
			// Among keys of equal length, the first one in the map's iteration order wins.
			if (entry.getValue().equals(img) && (smiley == null || entry.getKey().length() < smiley.length()))
				smiley = entry.getKey();
		}
		return smiley;
	}
}
