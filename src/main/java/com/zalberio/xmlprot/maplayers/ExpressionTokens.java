package com.zalberio.xmlprot.maplayers;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A class to manipulate column label expressions to/from lists of strings
 * that are directly usable by Layer XML.
 *
 */
public class ExpressionTokens {
	// hard coded characters in protocol for parsing
	private static final int PLUS_CHAR = '+';
	private static final int QUOTE_CHAR = '\"';
	private static final String PLUS_STRING = Character.toString((char)PLUS_CHAR);
	private static final String QUOTE_STRING = Character.toString((char)QUOTE_CHAR);
	public static final String EOL_STRING = "\n";
	public static final String TAB_STRING = "\t";
	public static final String SPACE_STRING = " ";
	
	// general tokens used
	public static final Integer TOKEN_TYPE_COLUMN = new Integer(1);
	/**
	 * Types are consecutive values starting at 1 and are compared with equals. Parsing a string
	 * never produces TOKEN_TYPE_SPACE.
	 */
	public static final Integer TOKEN_TYPE_TEXT = new Integer(TOKEN_TYPE_COLUMN.intValue() + 1);
	public static final Integer TOKEN_TYPE_EOL = new Integer(TOKEN_TYPE_TEXT.intValue() + 1);
	public static final Integer TOKEN_TYPE_TAB = new Integer(TOKEN_TYPE_EOL.intValue() + 1);
	public static final Integer TOKEN_TYPE_SPACE = new Integer(TOKEN_TYPE_TAB.intValue() + 1);
	
	private Integer currentTokenType;
	private int columnCount = 0;
	private int textCount = 0;
	private int eolCount = 0;
	private int tabCount = 0;
	/**
	 * Holds alternating entries: a token string, then its Integer type. Every reader consumes two
	 * entries per token.
	 */
	private LinkedList tokens = null;
	private Iterator tokenIterator = null;
	
	/**
	 * The given list is used as is and must keep the pair layout. Counters start at zero, so
	 * numTokens counts only tokens added afterwards.
	 */
	public ExpressionTokens( LinkedList tokens ) {
		this.tokens = tokens;
	}
	
	/**
	 * Deconstructs label expression string into tokens.
	 * @param expr Label expression.
	 */
	public ExpressionTokens( String expr ) {
		tokens = new LinkedList();
		StreamTokenizer scanner = new StreamTokenizer( new StringReader( expr ) );
		// Every character above space joins words, so whitespace splits a spaced column name into
		// several words. Quote and plus are redefined below so that they still split.
		scanner.resetSyntax();
		scanner.whitespaceChars( 0, 0x20 );
		scanner.wordChars( 0x21, 0xff ); // all printable characters are word characters
		scanner.quoteChar( QUOTE_CHAR );
        scanner.ordinaryChar( PLUS_CHAR );
		scanner.eolIsSignificant( false );
		
		int token = 0;
		boolean processed = false;
		List processingTokens = new LinkedList();
		while( token != StreamTokenizer.TT_EOF ) {
			try {
				token = scanner.nextToken();
			} catch( IOException e ) {
			}
			switch( token ) {
				case StreamTokenizer.TT_WORD: { // assume it is a column name, e.g. DestA,DestB,Dest...
					String nVal = scanner.sval;
					// collect the parts of a column name
					// needed for two part names
					processingTokens.add( nVal );
					processed = true;
					break;
				}
				case QUOTE_CHAR: {
					// add a previous field
					if( processed ) {
						addColumnFromParts( expr, processingTokens );
						processed = false;
					}
					String sval = scanner.sval;
					// StreamTokenizer has already turned escapes such as \n and \t inside quotes
					// into real characters, which parseString splits on.
					parseString( sval );
					break;
				}
                case PLUS_CHAR: {
					if( processed ) {
						addColumnFromParts( expr, processingTokens );
						processed = false;
					}
                    break;                    
                }
				case StreamTokenizer.TT_EOF: {
					// end of string
					// add a previous field
					if( processed ) {
						addColumnFromParts( expr, processingTokens );
					}
					break;
				}
				default: {
					// Number parsing is switched off by resetSyntax, so words starting with a
					// digit, '.' or '-' arrive as TT_WORD and do not end up here.
					throw new IllegalArgumentException("Unknown token type: " + token + ", " + (char) token);
				}
			}
		}
	}
	
	private void addColumnFromParts( String origExpr, List parts ) {
		int numParts = parts.size();
		if( numParts == 1 ) {
			addColName( (String) parts.get( 0 ) );
		} else {
			// find the position after the column and text tokens already added
			int index = 0;
			for( Iterator iter = tokens.iterator(); iter.hasNext(); ) {
				String token = (String)iter.next();
				Integer type = (Integer)iter.next();
				if( type.equals( TOKEN_TYPE_COLUMN ) || type.equals( TOKEN_TYPE_TEXT ) ) {
					index = origExpr.indexOf( token, index ) + token.length();
				}
			}
			// locate the span of the parts in the original expression
			int start = 0;
			int end = 0;
			int next = 0;
			for( int i = 0; i < numParts; ++i ) {
				String part = (String)parts.get( i );
				if( i == 0 ) {
					start = origExpr.indexOf( part, index );
					next = start;
				} else if( i == numParts - 1 ) {
					end = origExpr.indexOf( part, next ) + part.length();
				}
				// This assumes one separator character between parts and only sets where the
				// search for the last part starts. For "Dest  A": start 0, next 5, end 7, giving
				// "Dest  A" with both spaces kept.
				next += part.length() + 1;
			}
			addColName( origExpr.substring( start, end ) );
		}
		// Cleared so the next column name starts with no parts.
		parts.clear();
	}
	
	public void parseString( String text ) {
		// Delimiters are returned as tokens so each newline and tab becomes its own token.
		StringTokenizer parser = new StringTokenizer( text, EOL_STRING + TAB_STRING, true );
		while( parser.hasMoreTokens() ) {
			String next = parser.nextToken();
			if( next.equals( EOL_STRING ) ) {
				addEOL();
			} else if( next.equals( TAB_STRING ) ) {
				addTAB();
			} else {
				addString( next );
			}
		}
	}
	
	public void addColName( String col ) {
		tokens.add( col );
		tokens.add( TOKEN_TYPE_COLUMN );
		++columnCount;
	}
	
	public void addString( String str ) {
		tokens.add( str );
		tokens.add( TOKEN_TYPE_TEXT );
		++textCount;
	}
	
	public void addEOL() {
		tokens.add( EOL_STRING );
		tokens.add( TOKEN_TYPE_EOL );
		++eolCount;
	}
	
	public void addTAB() {
		tokens.add( TAB_STRING );
		tokens.add( TOKEN_TYPE_TAB );
		++tabCount;
	}
	
	public int numTokens() {
		return columnCount + textCount + eolCount + tabCount;
	}
	
	public boolean isSingleLabelColumn() {
		return (columnCount == 1) && (textCount + eolCount + tabCount == 0);
	}
	
	/**
	 * The iterator is created on first use and never reset, so a second pass needs a new instance.
	 */
	public boolean hasNext() {
		if( tokenIterator == null ) {
			tokenIterator = tokens.iterator();
		}
		return tokenIterator.hasNext();
	}
	
	/**
	 * Must follow hasNext. Each call advances two entries and records the type for getTokenType.
	 */
	public String next() {
		String token = (String)tokenIterator.next();
		currentTokenType = (Integer)tokenIterator.next();
		return token;
	}
	
	public Integer getTokenType() {
		return currentTokenType;
	}
	
	/**
	 * Gets the current label expression.
	 */
	public String getExpression() {
		return getExpression( tokens );
	}
	
	/**
	 * Utility routine to build a label expression out of a list of tokens.
	 */
	public static String getExpression( List tokens ) {
		StringBuffer expr = new StringBuffer();
		Iterator tokenIterator = tokens.iterator();
		boolean inQuote = false;
		while( tokenIterator.hasNext() ) {
			String token = (String) tokenIterator.next();
			Integer type = (Integer) tokenIterator.next();
			// Non-column tokens in a row share one quoted string. Example: A, text x, newline, B
			// gives A+"x\n"+B.
			if( !inQuote && expr.length() != 0 ) {
				expr.append( PLUS_STRING );
			}
			if( type.equals( TOKEN_TYPE_COLUMN ) ) {
				if( inQuote ) {
					expr.append( QUOTE_STRING );
					inQuote = false;
					expr.append( PLUS_STRING );
				}
				expr.append( token );
			} else {
				if( !inQuote ) {
					expr.append( QUOTE_STRING );
					inQuote = true;
				}
				if( type.equals( TOKEN_TYPE_TEXT ) ) {
					expr.append( token );
				} else if( type.equals( TOKEN_TYPE_EOL ) ) {
					// Written as a two-character escape so that parsing reads it back as a
					// newline.
					expr.append( "\\n" );
				} else if( type.equals( TOKEN_TYPE_TAB ) ) {
					expr.append( "\\t" );
				} else if( type.equals( TOKEN_TYPE_SPACE ) ) {
					expr.append( SPACE_STRING );
				}
			}
		}
		if( inQuote ) {
			expr.append( QUOTE_STRING );
		}
		return expr.toString();
	}
}
