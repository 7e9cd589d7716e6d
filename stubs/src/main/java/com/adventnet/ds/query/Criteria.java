package com.adventnet.ds.query;

import com.adventnet.persistence.Row;
import java.math.BigDecimal;
import java.util.List;

/**
 * Stand-in for the host's query criteria: conditions on columns joined with AND, matched against
 * rows in memory or written as SQL.
 */
public class Criteria
{
	public static final int EQUAL = 0;
	public static final int NOT_EQUAL = 1;
	// Case-insensitive equality of text
	public static final int LIKE = 2;
	public static final int LESS_EQUAL = 3;

	private final Column column;
	private final Object value;
	private final int comparator;
	// The condition joined with AND after this one, or null
	private final Criteria next;

	public Criteria(Column column, Object value, int comparator)
	{
		this(column, value, comparator, null);
	}

	private Criteria(Column column, Object value, int comparator, Criteria next)
	{
		this.column = column;
		this.value = value;
		this.comparator = comparator;
		this.next = next;
	}

	public Criteria and(Criteria other)
	{
		// A new chain, so this criteria stays as it is wherever else it is used
		return new Criteria(column, value, comparator, next == null ? other : next.and(other));
	}

	public Column getColumn()
	{
		return column;
	}

	/**
	 * Whether the row meets every condition; columns are found by name, whatever their table alias.
	 */
	public boolean matches(Row row)
	{
		return matches(row.get(column.getColumnName())) && (next == null || next.matches(row));
	}

	private boolean matches(Object actual)
	{
		if (value == null)
		{
			return comparator == NOT_EQUAL ? actual != null : actual == null;
		}
		if (actual == null)
		{
			// As in SQL, a null never meets a condition on a value
			return false;
		}
		return switch (comparator)
		{
			case NOT_EQUAL -> !same(actual, value);
			case LIKE -> actual.toString().equalsIgnoreCase(value.toString());
			case LESS_EQUAL -> compare(actual, value) <= 0;
			default -> same(actual, value);
		};
	}

	private static boolean same(Object actual, Object expected)
	{
		return actual instanceof Number && expected instanceof Number ? compare(actual, expected) == 0 : actual.equals(expected);
	}

	@SuppressWarnings("unchecked")
	private static int compare(Object actual, Object expected)
	{
		// Numbers of different classes (a Long from the database, an Integer from a caller) compare by value
		if (actual instanceof Number && expected instanceof Number)
		{
			return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString()));
		}
		return ((Comparable<Object>) actual).compareTo(expected);
	}

	/**
	 * The conditions as SQL, column names plain or double-quoted. With a list, each value becomes a
	 * ? placeholder and is added to the list in order; with null, values are written inline.
	 */
	public String toSQL(boolean quoted, List<Object> values)
	{
		String ref = column.toSQL(quoted);
		String sql;
		if (value == null)
		{
			sql = ref + (comparator == NOT_EQUAL ? " IS NOT NULL" : " IS NULL");//No I18N
		}
		else
		{
			String operand = values == null ? literal(value) : "?";//No I18N
			if (values != null)
			{
				values.add(value);
			}
			sql = switch (comparator)
			{
				case NOT_EQUAL -> ref + " <> " + operand;//No I18N
				case LIKE -> "LOWER(" + ref + ") = LOWER(" + operand + ")";//No I18N
				case LESS_EQUAL -> ref + " <= " + operand;//No I18N
				default -> ref + " = " + operand;//No I18N
			};
		}
		return next == null ? sql : sql + " AND " + next.toSQL(quoted, values);//No I18N
	}

	private static String literal(Object value)
	{
		if (value instanceof Number || value instanceof Boolean)
		{
			return value.toString();
		}
		return "'" + value.toString().replace("'", "''") + "'";//No I18N
	}
}
