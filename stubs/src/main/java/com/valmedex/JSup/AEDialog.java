package com.valmedex.JSup;

import com.valmedex.util.AFDialog;
import com.valmedex.util.Locales;

import java.awt.Window;

import javax.swing.JButton;

/**
 * Plain stand-in for the host application's dialog base class, which is not part of this library:
 * it holds only what the library uses, a dialog closed by a single Close button and the type of the
 * tag completions.
 */
public abstract class AEDialog extends AFDialog
{
	protected AEDialog(Window owner, String title)
	{
		super(owner, title);
	}

	/** A dialog with no OK: its only button, Close, closes it as Cancel does. */
	public abstract static class CloseOnly extends AEDialog
	{
		protected CloseOnly(Window owner, String title)
		{
			super(owner, title);
		}

		/** Nothing is bound. */
		protected void mapVar()
		{
		}

		protected void okCancelLine()
		{
			JButton close = new JButton(Locales.string("Close##it=Chiudi"));
			close.addActionListener(e -> cancelListener());
			newLine();
			hFiller();
			addComponent("close", close);
			endLine();
			getRootPane().setDefaultButton(close);
		}
	}

	public interface IDCompletitionProvider
	{
		/** A completion offered for a tag and its description, ordered by the completion. */
		class DescriptionAndCompletition implements Comparable<DescriptionAndCompletition>
		{
			public final String description;
			public final String completition;

			public DescriptionAndCompletition(String description, String completition)
			{
				this.description = description;
				this.completition = completition;
			}

			public int compareTo(DescriptionAndCompletition o)
			{
				return completition.compareTo(o.completition);
			}
		}
	}
}
