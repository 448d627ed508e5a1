package com.selnotia.ui;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A field for editing a text, which may have several lines. Its key, focus and mouse events and
 * the changes of its text go to its widget listeners; a key or mouse event that a listener uses is
 * consumed.
 */
public class EditField implements Widget
{
	private final JTextArea text = new JTextArea();

	private final ArrayList<WidgetListener> listeners = new ArrayList<WidgetListener>();

	public EditField()
	{
		text.addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent event)
			{
				for (int i = 0; i < listeners.size(); i++)
				{
					if (listeners.get(i).onKeyPressed(EditField.this, event.getKeyCode()))
					{
						event.consume();
						return;
					}
				}
			}

			@Override
			public void keyTyped(KeyEvent event)
			{
				for (int i = 0; i < listeners.size(); i++)
				{
					if (listeners.get(i).onKeyTyped(EditField.this, event.getKeyChar()))
					{
						event.consume();
						return;
					}
				}
			}
		});
		text.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusGained(FocusEvent event)
			{
				for (int i = 0; i < listeners.size(); i++)
				{
					if (listeners.get(i).onFocus(EditField.this))
						return;
				}
			}
		});
		text.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent event)
			{
				for (int i = 0; i < listeners.size(); i++)
				{
					if (listeners.get(i).onMousePressed(EditField.this, event.getX(), event.getY()))
					{
						event.consume();
						return;
					}
				}
			}
		});
		text.getDocument().addDocumentListener(new DocumentListener()
		{
			public void insertUpdate(DocumentEvent event)
			{
				textChanged();
			}

			public void removeUpdate(DocumentEvent event)
			{
				textChanged();
			}

			public void changedUpdate(DocumentEvent event)
			{
			}
		});
	}

	/**
	 * Tells the listeners that the text changed.
	 */
	protected void textChanged()
	{
		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).fieldChanged(this);
	}

	public Component getComponent()
	{
		return text;
	}

	public String getText()
	{
		return text.getText();
	}

	public void setText(String value)
	{
		text.setText(value);
	}

	/**
	 * The index of the first occurrence of the character in the text, or -1.
	 */
	public int indexOf(char c)
	{
		return text.getText().indexOf(c);
	}

	public int getSelectionStart()
	{
		return text.getSelectionStart();
	}

	public int getSelectionEnd()
	{
		return text.getSelectionEnd();
	}

	/**
	 * Selects the text from start up to end; equal positions put the caret there.
	 */
	public void select(int start, int end)
	{
		text.select(start, end);
	}

	public void setCaretPosition(int position)
	{
		text.setCaretPosition(position);
	}

	/**
	 * Puts the string in place of the selection, and the caret after it, on whichever thread the
	 * text is edited.
	 */
	public void insertText(String value)
	{
		int start = Math.min(text.getSelectionStart(), text.getSelectionEnd());
		text.replaceSelection(value);
		text.setCaretPosition(start + value.length());
	}

	public void requestFocus()
	{
		text.requestFocus();
	}

	public boolean hasInputFocus()
	{
		return text.isFocusOwner();
	}

	public void addWidgetListener(WidgetListener listener)
	{
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public void removeWidgetListener(WidgetListener listener)
	{
		listeners.remove(listener);
	}
}
