/*
 * Splits the text of a Swing Document into tokens for coloring markup, one token per parse call,
 * with the token code left in token. Character data up to the next '<' is one EVALUE token. A '<'
 * hands control to TagParser, which dispatches to a comment, declaration, end-tag or start-tag
 * parser, and the start-tag parser chains ElementNameParser and AttributeParser. While a nested
 * parser is active, parse only forwards to it until it reports isFinished. Every parser shares the
 * reader in and treats its last-read character as the next one to examine.
 */
package com.ralnoro.xsl.editor.util;

import java.io.IOException;

import javax.swing.text.Document;

public class ContentParser {
    /**
     * Parser in the middle of a tag; null between tags, so the next parse call inspects a fresh
     * character.
     */
    private Parser tagParser = null;
    /**
     * One shared instance of each sub-parser; each keeps state across calls, so reset() must run
     * before one is reused.
     */
    private final AttributeParser ATTRIBUTE_PARSER = new AttributeParser();
    private final ElementEndTagParser ELEMENT_END_TAG_PARSER = new ElementEndTagParser();
    private final ElementStartTagParser ELEMENT_START_TAG_PARSER = new ElementStartTagParser();
    private final ElementNameParser ELEMENT_NAME_PARSER = new ElementNameParser();
    private final EntityTagParser ENTITY_TAG_PARSER = new EntityTagParser();
    private final CommentParser COMMENT_PARSER = new CommentParser();
    private final TagParser TAG_PARSER = new TagParser();

    /**
     * Range start set by setRange; reader positions are added to it to give document offsets.
     */
    private int start = 0;
    protected ContentInputReader in = null;
    public int token = -1;
    public long pos = 0L;

    public ContentParser(Document document) throws IOException {
        try {
            in = new ContentInputReader(new ContentInputStream(document));
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Primes the reader so getLastChar holds the first character, then produces the first
        // token.
        in.read();
        parse();
    }

    public void setRange(int start, int end) throws IOException { 
        in.setRange(start, end);
        this.start = start; 
        token = -1;
        pos = 0L;
        // Drops any half-parsed tag so the new range starts outside markup.
        tagParser = null;    
        in.read();
        parse();
    }
    
    public final int getStartOffset() { 
        // Only the low 32 bits of the long position are used.
        int begOffs = (int) (pos & 0xFFFFFFFFL);
        return start + begOffs;
    }

    public final int getEndOffset() { 
        int endOffs = (int) (in.pos & 0xFFFFFFFFL);
        return start + endOffs;
    }

    /**
     * Returns the value pos had before this call. pos moves to in.pos only when no tag parser was
     * active, so tokens produced inside a tag keep the pos recorded when the tag began.
     */
    public long parse() throws IOException {
        long l = pos;       
        if (tagParser != null) {
            token = tagParser.parse(in);
            if (tagParser.isFinished())
                tagParser = null;
            return l;
        }         
        pos = in.pos;
        int ch = in.getLastChar();   
        switch (ch) {
        case -1: {
            token = -1;
            return l;
        }     
        case '<': {
            // Steps past '<' so TagParser starts with the character after it as the last char.
            ch = in.read();
            tagParser = TAG_PARSER;
            tagParser.reset();
            token = tagParser.parse(in);
            return l;             
        } 
        default: {      
            parseValue(); 
            token = XEEditorKit.EVALUE;
            return l;
        }         
        } 

    }
    
    /**
     * The current character already belongs to the value; reading stops on '<' or end of input
     * without consuming it, so for "ab<c" the token covers "ab" and the next parse call sees '<'.
     */
    private void parseValue() throws IOException {
        int ch = in.read();
         while (true) {
            switch (ch) {
                case -1:
                case '<': 
                    return;
                default:
                    ch = in.read();       
            }
        }
    }
    
    /**
     * Always reads at least once, so a whitespace last char is consumed; it stops with the first
     * non-whitespace character or -1 as the last char.
     */
    private void skipWhitespace() throws IOException {
        int ch = in.read();        
        while (Character.isWhitespace((char) ch)) {
             ch = in.read();      
        }
    }
   
    /**
     * end is the opening quote character, already read, so only the matching quote closes the
     * string and is left as the last char.
     */
    private void parseString(int end) throws IOException {
        int ch = in.read();
        // Stops at the closing quote or at end of input; a '>' inside the quotes is part of the
        // value.
        while (ch != end && ch != -1) {
            ch = in.read();
        }
    }

    /**
     * Leaves the stopping whitespace, '>' or -1 as the last char.
     */
    private void parseUnquotedAttribute() throws IOException {
        int ch = in.read();
        while (ch != ' ' && ch != '\n' && ch != '\t'        
                  && ch != '\r' && ch != '>' && ch != -1) {
            ch = in.read();
        }
    }
  
    /**
     * Decides from the character after '<' what kind of markup follows, installs the matching
     * sub-parser and forwards to it on later calls. When a sub-parser finishes, the next call
     * examines the last char again, usually the tag's '>'.
     */
    private class TagParser extends Parser {
        private Parser Parser = null;
            
        TagParser() {
            super();
        }

        public int parse(ContentInputReader in) throws IOException {
            if (Parser != null) {
                int token = Parser.parse(in);
                if (Parser.isFinished()) {
                   Parser = null;
                }
                return token;
            }
            
            int character = in.getLastChar();
            // "<!--" selects CommentParser, so the comment parser starts after both dashes; any
            // other "<!" falls through to EntityTagParser.
            if (character == '!') {
                character = in.read();
                if (character == '-') {
                    character = in.read();
                    if (character == '-') {
                        Parser = COMMENT_PARSER;
                    }
                }
                if (Parser == null) {
                   Parser = ENTITY_TAG_PARSER;
                }
                Parser.reset();
                return XEEditorKit.SPECIAL;
            }
            if (character == '?') {
                character = in.read();
                Parser = ENTITY_TAG_PARSER;
                Parser.reset();
                return XEEditorKit.SPECIAL;
            }            
            if (character == '/') {
                character = in.read();
                Parser = ELEMENT_END_TAG_PARSER;
                Parser.reset(); 
                return XEEditorKit.SPECIAL;
            }  
            // Consumes the '>' left by a finished sub-parser and finishes the whole tag. For "<!--
            // x -->" the comment parser stops on '>', and this branch then emits that '>' as
            // SPECIAL.
            if (character == '>') {
                character = in.read();
                finished();
                return XEEditorKit.SPECIAL;
            }  
            Parser = ELEMENT_START_TAG_PARSER;
            Parser.reset();
            return XEEditorKit.SPECIAL;            
        }
     
        public void reset() {
            super.reset();
            Parser = null;
        }
    } 
    
    /**
     * Handles "<?...>" and "<!...>" forms other than comments, ending on the first '>' or end of
     * input and leaving '>' unread for TagParser.
     */
    private class EntityTagParser extends Parser {
        EntityTagParser() { 
            super();
        }

        public int parse(ContentInputReader in) throws IOException {     
            int character = in.read();
            while (true) {
               switch (character) {
               case -1: {
                   finished();
                   return XEEditorKit.ENTITY;
               }
               case '>': {
                   finished();
                   return XEEditorKit.ENTITY;
               }   
               default:
                  character =  in.read();
               }
            }
        }
     
        public void reset() {
            super.reset();
        }
    }   
    
    private class CommentParser extends Parser {
        CommentParser() { 
            super();
        }

        /**
         * Ends on "--" directly followed by '>', leaving '>' as the last char. A break keeps the
         * character that failed the match, so the loop examines it next.
         */
        public int parse(ContentInputReader in) throws IOException {     
            int character = in.read();
            while (true) {
              switch (character) {                
              case -1: {
                  finished();
                  return XEEditorKit.COMMENT;
              }
              case '-': {
                 character = in.read();
                 if (character == '-') {
                    character = in.read();
                    if (character == '>') {
                       finished();
                       return XEEditorKit.COMMENT;
                    }
                 }
                 break;
              }
              default:
                  character =  in.read();
              }
            }
        }
     
        public void reset() {
            super.reset();
        }
    }
       
    
    /**
     * Runs the name parser from the character after "</" and finishes as soon as the name does,
     * normally on '>', which TagParser then consumes.
     */
    private class ElementEndTagParser extends Parser {
        private Parser Parser = null;
       
        ElementEndTagParser() {
            super();
        }
     
        public int parse(ContentInputReader in) throws IOException {
            if (Parser == null) {
               Parser = ELEMENT_NAME_PARSER;
               Parser.reset();
            }
            int token = Parser.parse(in);
            if (Parser.isFinished()) {
                finished();
            }
            return token;            
        }
        
        public void reset() {
            super.reset();
            Parser = null;
        }
    } 
    
    private class ElementStartTagParser extends Parser {
        private Parser Parser = null;
        
        ElementStartTagParser() {
            super();
        }
       
        /**
         * Parses the element name, then switches to the attribute parser, which resets itself
         * after each value and so handles every attribute of the tag. A name ending on '>' makes
         * the attribute parser finish at once with SPECIAL.
         */
        public int parse(ContentInputReader in) throws IOException {    
            int token = 0;
            if (Parser == null) {
               Parser = ELEMENT_NAME_PARSER;
               Parser.reset();
               token = Parser.parse(in);
            } else
               token = Parser.parse(in);
            if (Parser.isFinished()) {
                if (Parser instanceof ElementNameParser) {
                   Parser = ATTRIBUTE_PARSER;
                   Parser.reset();
                }
                else
                   finished();
            }
            return token;
        }
        
        public void reset() {
            super.reset();
            Parser = null;
        }
    }    
        
    /**
     * Returns a token at each boundary without consuming the boundary character, so the next call
     * sees it again and the flags decide the second visit. For "xsl:template>" this gives EPREFIX
     * for "xsl", SPECIAL for the now-consumed ':', then ENAME for "template" ending at '>'.
     */
    private class ElementNameParser extends Parser {
        private boolean hasPrefix = false;
        private boolean emptyElement = false;

        ElementNameParser() {
            super();
        }

        public int parse(ContentInputReader in) throws IOException {
            int character = in.getLastChar();     
            while (true) {
               switch (character) {
               case -1: {
                   finished();
                   return XEEditorKit.ENAME;
               }
               case '>': {
                    finished();
                    if (emptyElement)
                        return XEEditorKit.SPECIAL;
                    return XEEditorKit.ENAME;
               }
               case ':':
                    if (hasPrefix) {
                        character = in.read();
                        return XEEditorKit.SPECIAL;
                    }
                    hasPrefix = true;
                    return XEEditorKit.EPREFIX;
               case ' ':
               case '\t':
               case '\n':
               case '\r':
                    skipWhitespace();
                    finished();
                    return XEEditorKit.ENAME;
               // "/>" takes two calls: the first returns ENAME for the name before '/' and sets
               // emptyElement, the second consumes '/' as SPECIAL and finishes.
               case '/':
                    if (emptyElement) {
                        character = in.read();
                        finished();
                        return XEEditorKit.SPECIAL;
                    } else {
                        emptyElement = true;
                        return XEEditorKit.ENAME;
                    }
               default: 
                  character = in.read();
               }
            }
        }
     
        public void reset() {
            super.reset();
            emptyElement = false;
            hasPrefix = false;
        }
    }
    
    /**
     * Alternates between scanning a name (NAME) and a value (VALUE), returning a token at each
     * boundary and leaving the boundary character for the next call. After each value it calls
     * reset(), so one instance covers all the attributes of a tag.
     */
    private class AttributeParser extends Parser {
        private final int NAME = 0;
        private final int VALUE = 1;
        private int mode = NAME;
        private boolean hasPrefix = false;
        private boolean firstTime = true;
        private boolean isNamespace = false;
        AttributeParser() {
            super();
        }

        public int parse(ContentInputReader in) throws IOException {
            int character = in.getLastChar();
            while (true) {
                if (mode == NAME) {
                   switch (character) {
                   case -1: {
                        finished();
                        return XEEditorKit.ANAME;
                     }
                    case '>': {
                        finished();
                        return XEEditorKit.SPECIAL;
                     }  
                    // A ':' is visited twice: first it only sets hasPrefix and returns the prefix
                    // code, then it is consumed as SPECIAL. For xmlns:xsl="u" the tokens are
                    // NSNAME, SPECIAL, NSPREFIX, SPECIAL for '=', then NSVALUE.
                    case ':':
                       if (hasPrefix) {
                          character = in.read();
                          return XEEditorKit.SPECIAL;
                       } else {
                          if (isNamespace) {
                             hasPrefix = true;
                             return XEEditorKit.NSNAME;                             
                          }
                          hasPrefix = true;
                          return XEEditorKit.APREFIX;                          
                       }
                    // On a name's first character, detects "xmlns" followed, after optional
                    // whitespace, by ':' or '=', which switches the codes to the namespace ones. A
                    // partial match such as "xml:lang" leaves the mismatching character for the
                    // loop.
                    case 'x':
                       if (firstTime) {
                           character = in.read();
                           if (character == 'm') {
                             character = in.read();
                             if (character == 'l') {
                                 character = in.read();
                                 if (character == 'n') {
                                    character = in.read();
                                    if (character == 's') {
                                        skipWhitespace();
                                        character = in.getLastChar();
                                        if (character == ':' || character == '=') {
                                             isNamespace = true;                                                                                  
                                        }
                                    }
                                 }
                             } 
                           }
                       } else
                           character = in.read();                         
                       break;
                    // '=' stays unread; in VALUE mode the next call consumes it as SPECIAL.
                    case '=': {
                        mode = VALUE;         
                        if (isNamespace) {
                           if (hasPrefix)
                              return XEEditorKit.NSPREFIX;
                           else
                              return XEEditorKit.NSNAME;
                        } else {
                            return XEEditorKit.ANAME;
                        }
                    }
                    default: 
                       character = in.read();                       
                    }
                    firstTime = false;
               }
               else if (mode == VALUE) {
                   switch (character) {
                   case 34:
                   case 39: {
                       // Reads through the closing quote and any whitespace after it, so the next
                       // attribute name or '>' becomes the last char before reset() returns to
                       // NAME mode.
                       parseString(character);
                       skipWhitespace();
                       if (isNamespace) {
                          reset();
                          return XEEditorKit.NSVALUE;
                       } else {
                           reset();
                           return XEEditorKit.AVALUE;
                       }
                   }
                   case -1: {
                       return -1;
                   }        
                   case '>': {
                        character =  in.read();
                        finished();
                        return XEEditorKit.SPECIAL;
                   }
                   case '=': {
                      character =  in.read();
                      return XEEditorKit.SPECIAL;
                   }
                   default: {
                       parseUnquotedAttribute();
                       if (in.getLastChar() == '>')
                           finished();
                       reset();
                       return XEEditorKit.AVALUE;       
                   } 
                   }
               }
            }
        }
     
        public void reset() {
            super.reset();
            mode = NAME;
            hasPrefix = false;
            firstTime = true;   
            isNamespace = false;     
        }
    } 
     
    /**
     * Each parse call returns one token code; once finished is set, the caller stops forwarding to
     * this parser until reset is called.
     */
    abstract class Parser { 
        protected int token = -1;
        private boolean finished = false;

        public abstract int parse(ContentInputReader in) throws IOException;
      
        protected void finished() {
            finished = true;          
        }

        public boolean isFinished() {
            return finished;
        }

        public void reset() {
            finished = false;
            token = -1;
        }

        public int getToken() {
            return token;
        }       
    }   
}
