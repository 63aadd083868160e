package com.zalberio.util;

import com.zalberio.beans.util.CompositeControl;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A set of convenience methods for dealing with UI component positioning,
 * makings windows disposable, getting the parent of a component
 * and getting the font for a component.
 */
public final class ComponentUtils
{
  /**
   * Resource Bundle for strings used in the UI components for this package
   * @see ResourceBundle
   */
  private static final ResourceBundle bundle =
    ResourceBundle.getBundle("com.zalberio.beans.util.BeansUtilStrings");

  /**
   * Default font used
   * @see JLabel
   */
  private static final Font defaultFont = new JLabel().getFont();

  /**
   * Shared number format with at most two fraction digits
   * @see NumberFormat
   */
  public static final NumberFormat NUMBER_FORMAT = NumberFormat.getInstance();
  static
  {
    NUMBER_FORMAT.setMaximumFractionDigits(2);
    NUMBER_FORMAT.setParseIntegerOnly(false);
  }

  /**
   * Makes a window disposable. Closing the window will simply
   * dispose() of it.
   * @param w     The window being made disposable.
   * @param exitOnClose  If this is true, closing this
   *              window will cause the JVM to stop.
   */
  public static void makeWindowDisposable(Window w,
                                          boolean exitOnClose)
  {
    w.addWindowListener(getDisposableWindowListener(w, exitOnClose));
  }

  /**
   * Helper Method to return a disposable WindowListener.
   * Closing the window will dispose of it and optionally
   * kill the virtual machine.
   * Each call creates a listener for its own window and flag.
   * @param w     The window being made disposable.
   * @param exitOnClose If this is true, closing this
   *                    window will cause the JVM to stop.
   */
  public static final WindowListener getDisposableWindowListener(Window w,
                                                                 boolean exitOnClose)
  {
    return new WindowAdapter()
    {
      private final Window win = w;
      private final boolean ec = exitOnClose;

      /**
       * Dispose of the window.
       */
      public void windowClosing(WindowEvent e)
      {
        win.dispose();
        if (ec)
        {
          System.exit(0);
        }
      }
    };
  }

  /**
   * Returns the root <code>Window</code> of a <code>Component</code>
   * @param c the component for which we want to get the parent window
   * @return The <code>Window</code> that is the parent of this
   *         <code>Component</code>.
   *         The Window returned will be the Window that is
   *         nearest to the specified component
   */
  public static Window getWindowAncestor(Component c)
  {
    Container container = c.getParent();
    while (container != null)
    {
      if (container instanceof Window)
      {
        return (Window) container;
      }
      container = container.getParent();
    }
    return null;
  }

  /**
   * Returns a derived Font with the specified style and size
   * @param style  Style of font to return.
   * @param size  Size of the font to return.
   * @return The derived font.
   */
  public static final Font getFont(int style,
                                   float size)
  {
    return defaultFont.deriveFont(style, size);
  }

  /**
   * Returns a derived Font with the specified style and default size
   * @param style  Style of font to return.
   * @return The derived font.
   */
  public static final Font getFont(int style)
  {
    return defaultFont.deriveFont(style);
  }

  /**
   * Returns a derived Font with the specified size and default style
   * @param size  Size of the font to return.
   * @return The derived font.
   */
  public static final Font getFont(float size)
  {
    return defaultFont.deriveFont(size);
  }

  /**
   * Returns the default font.
   * @return The derived font.
   */
  public static final Font getFont()
  {
    return defaultFont;
  }

  /**
   * Convey an error message to the user and return focus to the text field.
   * @param f the text field that holds the input in error
   * @param msg the message to show
   */
  public static final void conveyFieldErrorToUser(JTextField f,
                                                  String msg)
  {
    Toolkit.getDefaultToolkit().beep();
    JOptionPane.showMessageDialog(f.getTopLevelAncestor(),
                                  msg,
                                  bundle.getString("validate_title"),
                                  JOptionPane.INFORMATION_MESSAGE);
    f.requestFocus();
  }

  /**
   * Returns ArrayList of all components that are children of a panel.
   * It works for the components that are derivations of an JPanel.
   * @param panel The panel container for which we want to find the collection
   * of child components.
   * @param onlyNamed if true, only components that have a name are returned
   * @return A list of child components for this panel.
   * @see #addAllChildControlsToList
   */
  public static final List getAllChildControls(JPanel panel,
                                               boolean onlyNamed)
  {
    ArrayList controls = new ArrayList();
    addAllChildControlsToList(panel, controls, onlyNamed);
    return controls;
  }

  /**
   * Add the children of a component to the specified list.
   * @param parent the component whose children we are interested in
   * @param list    the list of Components that are being added to.
   * @param onlyNamed if true, only components that have a name are added
   * @see #getAllChildControls
   */
  public static final void addAllChildControlsToList(JPanel parent,
                                                     List list,
                                                     boolean onlyNamed)
  {
    Component[] controls = parent.getComponents();
    Component child;
    for (int c = 0; c < controls.length; c++)
    {
      child = controls[c];
      // composite controls are panels that count as a single control
      if ((child instanceof JPanel) &&
          !((Object) child instanceof CompositeControl))
      {
        addAllChildControlsToList((JPanel) child,
                                  list,
                                  onlyNamed);
      }
      else
      {
        if (child instanceof JScrollPane)
        {
          child = ( (JScrollPane) child).getViewport().getView();
        }

        if (!onlyNamed || (onlyNamed && child.getName() != null))
        {
          list.add(child);
        }
      }
    }
  }

  /** The amount of padding to be added to the widths of the headers*/
  private static final int HEADER_PADDING = 8;
  /** The height of the rows */
  private static final int ROW_HEIGHT = 20;
  /**
   * Size a given table to show all of its columns without truncating the header labels.
   * We compute the width of a column as follows:
   *   width = MAX(minWidth, headerWidth + HEADER_PADDING)
   *   @param table The table to be sized
   *   @param numberOfRows The number of rows within the table
   *   @param minWidths An array of minimum column widths.  This parameter is optional and may be null.
   */
  public static final void sizeTableToFitColumnHeaders(JTable table, int numberOfRows, int [] minWidths)
  {
    TableCellRenderer tcr = table.getTableHeader().getDefaultRenderer();
    TableColumnModel model = table.getColumnModel();
    TableColumn column;
    int width;
    int minColumnWidth;
    int tableWidth = 0;

    // Each column must be large enough to hold its header, plus some padding
    for (int index = 0; index < model.getColumnCount(); ++index)
    {
      column = model.getColumn(index);
      Component component = tcr.getTableCellRendererComponent(table, column.getHeaderValue(), false, false, 0, 0);

      minColumnWidth = (minWidths == null) ? 0 : minWidths[index];
      width = Math.max(minColumnWidth, component.getPreferredSize().width + HEADER_PADDING);
      column.setPreferredWidth(width);
      tableWidth += width;
    }

    table.setRowHeight(ROW_HEIGHT);
    table.setPreferredScrollableViewportSize(new Dimension(tableWidth, numberOfRows * ROW_HEIGHT));
  }

  /**
   * Center componentToCenter on owner.
   * @param owner Component
   * @param componentToCenter Component
   */
  public static void centerComponentOnOwner(Component owner,
                                            Component componentToCenter)
  {
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    int centerX = 0;
    int centerY = 0;
    if (owner == null)
    {
      centerX = screenSize.width / 2;
      centerY = screenSize.height / 2;
    }
    else
    {
      Rectangle ownerBounds = owner.getBounds();
      Point ownerPt = owner.getLocationOnScreen();
      centerX = ownerPt.x + ownerBounds.width / 2;
      centerY = ownerPt.y + ownerBounds.height / 2;
    }

    Dimension size = componentToCenter.getSize();
    int width = size.width;
    int height = size.height;

    int x = centerX - (width / 2);
    int y = centerY - (height / 2);

    if (owner != null)
    {
      if (x < 0)
      {
        x = 0;
      }
      if (y < 0)
      {
        y = 0;
      }

      int screenWidth = screenSize.width;
      int screenHeight = screenSize.height;
      int maxX = screenWidth - width;
      int maxY = screenHeight - height;

      if (x > maxX)
      {
        x = maxX;
      }
      if (y > maxY)
      {
        y = maxY;
      }
    }

    componentToCenter.setLocation(x, y);
  }

  /**
   * Center componentToCenter on Screen.
   * @param componentToCenter Component
   */
  public static void centerComponentOnScreen(Component componentToCenter)
  {
    centerComponentOnOwner(null, componentToCenter);
  }

}
