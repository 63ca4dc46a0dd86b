// Stand-in for the maker's Swing library (not available): a month calendar for picking a day, with an optional time of day.
package com.ralnoro.swing.visuals;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerDateModel;
import javax.swing.SwingConstants;
import javax.swing.ButtonGroup;

/**
 * Shows one month as a grid of day buttons, with buttons to go to the month before and after.
 * Picking a day selects it; days before the minimum date cannot be picked. The time panel
 * below, when shown, sets the hour and minute of the selected date. Until a day is picked,
 * getSelectedDate() returns null.
 */
public class CalendarPanel extends JPanel implements ActionListener {

	private static final long serialVersionUID = 1L;

	protected Calendar m_month = new GregorianCalendar();
	protected Calendar m_selected = null;
	protected Calendar m_minDate = null;

	protected JButton m_prev = new JButton("<");
	protected JButton m_next = new JButton(">");
	protected JLabel m_monthLabel = new JLabel("", SwingConstants.CENTER);
	protected JPanel m_days = new JPanel(new GridLayout(0, 7, 2, 2));
	protected JPanel m_timePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	protected JLabel m_timeLabel = new JLabel();
	protected SpinnerDateModel m_timeModel = new SpinnerDateModel();
	protected JSpinner m_time = new JSpinner(m_timeModel);

	public CalendarPanel() {
		super(new BorderLayout(0, 5));
		m_month.set(Calendar.DAY_OF_MONTH, 1);

		JPanel top = new JPanel(new BorderLayout());
		top.add(m_prev, BorderLayout.WEST);
		top.add(m_monthLabel, BorderLayout.CENTER);
		top.add(m_next, BorderLayout.EAST);
		m_prev.addActionListener(this);
		m_next.addActionListener(this);

		set24HourTime(false);
		m_timePanel.add(m_timeLabel);
		m_timePanel.add(m_time);
		m_timePanel.setVisible(false);

		add(top, BorderLayout.NORTH);
		add(m_days, BorderLayout.CENTER);
		add(m_timePanel, BorderLayout.SOUTH);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		fillMonth();
	}

	/** Lays out the day buttons of the month shown. */
	protected void fillMonth() {
		m_days.removeAll();
		m_monthLabel.setText(new SimpleDateFormat("MMMM yyyy").format(m_month.getTime()));

		String[] names = new DateFormatSymbols().getShortWeekdays();
		int first = m_month.getFirstDayOfWeek();
		for (int i = 0; i < 7; i++)
			m_days.add(new JLabel(names[(first - 1 + i) % 7 + 1], SwingConstants.CENTER));

		int lead = (m_month.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
		for (int i = 0; i < lead; i++)
			m_days.add(new JLabel());

		ButtonGroup group = new ButtonGroup();
		int days = m_month.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int day = 1; day <= days; day++) {
			JToggleButton b = new JToggleButton(Integer.toString(day));
			b.setMargin(new java.awt.Insets(1, 1, 1, 1));
			b.setActionCommand(Integer.toString(day));
			b.addActionListener(this);
			Calendar c = (Calendar) m_month.clone();
			c.set(Calendar.DAY_OF_MONTH, day);
			b.setEnabled(isEnabled() && !isBeforeMin(c));
			b.setSelected(m_selected != null
					&& m_selected.get(Calendar.YEAR) == c.get(Calendar.YEAR)
					&& m_selected.get(Calendar.DAY_OF_YEAR) == c.get(Calendar.DAY_OF_YEAR));
			group.add(b);
			m_days.add(b);
		}
		m_days.revalidate();
		m_days.repaint();
	}

	/** True when the whole day lies before the minimum date. */
	protected boolean isBeforeMin(Calendar day) {
		if (m_minDate == null)
			return false;
		if (day.get(Calendar.YEAR) != m_minDate.get(Calendar.YEAR))
			return day.get(Calendar.YEAR) < m_minDate.get(Calendar.YEAR);
		return day.get(Calendar.DAY_OF_YEAR) < m_minDate.get(Calendar.DAY_OF_YEAR);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == m_prev) {
			m_month.add(Calendar.MONTH, -1);
			fillMonth();
		} else if (e.getSource() == m_next) {
			m_month.add(Calendar.MONTH, 1);
			fillMonth();
		} else {
			m_selected = (Calendar) m_month.clone();
			m_selected.set(Calendar.DAY_OF_MONTH, Integer.parseInt(e.getActionCommand()));
		}
	}

	/**
	 * The picked day, at the time set in the time panel when it is shown (else midnight);
	 * null until a day is picked.
	 */
	public Calendar getSelectedDate() {
		if (m_selected == null)
			return null;
		Calendar result = (Calendar) m_selected.clone();
		result.set(Calendar.HOUR_OF_DAY, 0);
		result.set(Calendar.MINUTE, 0);
		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);
		if (m_timePanel.isVisible()) {
			Calendar time = new GregorianCalendar();
			time.setTime((Date) m_time.getValue());
			result.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
			result.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
		}
		return result;
	}

	/** Days before this one cannot be picked. */
	public void setMinDate(GregorianCalendar minDate) {
		m_minDate = minDate;
		fillMonth();
	}

	public void set24HourTime(boolean b) {
		m_time.setEditor(new JSpinner.DateEditor(m_time, b ? "HH:mm" : "hh:mm a"));
	}

	public void showTimePanel(boolean b) {
		m_timePanel.setVisible(b);
	}

	public void setTimePanelText(String text) {
		m_timeLabel.setText(text);
	}

	public void setNextMonthButtonIcon(ImageIcon icon) {
		m_next.setText(null);
		m_next.setIcon(icon);
	}

	public void setPrevMonthButtonIcon(ImageIcon icon) {
		m_prev.setText(null);
		m_prev.setIcon(icon);
	}

	/** Enables or disables the whole calendar, time panel included. */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		setEnabled(this, enabled);
		fillMonth();
	}

	private void setEnabled(Container c, boolean enabled) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			children[i].setEnabled(enabled);
			if (children[i] instanceof Container)
				setEnabled((Container) children[i], enabled);
		}
	}
}
