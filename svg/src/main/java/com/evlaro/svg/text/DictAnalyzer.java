/*
 * Finds dictionary terms in text primitives. On first use a term file of tab-separated key and
 * value lines is read into a shared character trie of BareLeaf nodes. filter normalizes both the
 * stored keys and the searched text: words are joined by single spaces and lowercased, so spacing,
 * underscores and case do not affect a match. analyze runs stream over a TextPrimitive's text and
 * builds a PartSpec for each match, carrying the term, its value as ext_url and the primitive's
 * whole maxBounds.
 */
package com.evlaro.svg.text;

import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Vector;

public class DictAnalyzer extends BasicAnalyzer
{
        /**
         * A term match found by stream: startx is an index into the filtered text, endx adds the
         * length of the stored key, and k and v are copied from the matched node.
         */
        static class BareRef
        {
                String k, v;
                int startx, endx;

                BareRef(int start,BareLeaf leaf)
                {
                        startx=start;
                        endx=start+leaf.k.length();

                        k=leaf.k;
                        v=leaf.v;
                }
        }

        /**
         * Trie node: c is the character on the edge from its parent, next holds children in
         * insertion order and stays null until the first child is added, and k and v are set only
         * on nodes that end a term.
         */
        static class BareLeaf
        {
                char c;
                BareLeaf next[];
                String k,v;

                BareLeaf(char c)
                {
                        this.c=c;
                        next=null;
                }

                /**
                 * Underscores count as whitespace, so word_word and word word filter alike.
                 */
                boolean skip_ws(char x[],int j)
                {
                        return Character.isWhitespace(x[j]) ||
                                x[j]=='_';
                }

                /**
                 * Builds the normalized form: words split on whitespace or underscore are joined
                 * by single spaces and then lowercased, and everything from an opening bracket
                 * after a word onward is cut. For example "Foo_bar  (x)" yields "foo bar". Results
                 * shorter than three characters give null, so short keys never enter the trie and
                 * short texts are not searched.
                 */
                char [] filter(String s)
                {
                        char src[]=s.toCharArray();
                        StringBuffer sb=new StringBuffer();

                        int j=0;
                        while ( j<src.length )
                        {
                                for ( ; j<src.length; j++ )
                                {
                                        if ( !skip_ws(src,j) )
                                        {
                                                break;
                                        }
                                }

                                // A hyphen at the start of a word is dropped and the scan restarts
                                // there, so "-Alpha" is read as "alpha".
                                if ( j<src.length && src[j]=='-' )
                                {
                                        j++;

                                        continue;
                                }

                                for ( ; j<src.length; j++ )
                                {
                                        if ( skip_ws(src,j) )
                                        {
                                                break;
                                        }

                                        sb.append(src[j]);
                                }

                                for ( ; j<src.length; j++ )
                                {
                                        if ( !skip_ws(src,j) )
                                        {
                                                break;
                                        }
                                }

                                // A bracket after a word ends the key, so a trailing parenthetical
                                // note is not part of the term.
                                if ( j<src.length && (src[j]=='(' || src[j]=='[' || src[j]=='{' )  )
                                {
                                        break;
                                }

                                // The separator added after the last word is removed later by
                                // trim.
                                sb.append(' ');
                        }

                        s=sb.toString().trim().toLowerCase();

                        if ( s.length()<3 )
                        {
                                return null;
                        }

                        return s.toCharArray();
                }

                /**
                 * Inserts the filtered key one character at a time, following a child with a
                 * matching character or else appending a new child. The unfiltered key and the
                 * value are stored on the last node. A key whose filtered form equals an earlier
                 * one overwrites that node's k and v. Returns the end node, or null when the key
                 * filters to under three characters.
                 */
                BareLeaf add(String s,String v)
                {
                        char chars[]=filter(s);

                        if ( chars==null )
                        {
                                return null;
                        }

                        BareLeaf x=this;

                        for ( int k=0; k<chars.length; k++ )
                        {
                                int j=0;

                                for ( ; x.next!=null && j<x.next.length; j++ )
                                {
                                        if ( x.next[j].c==chars[k] )
                                        {
                                                break;
                                        }
                                }

                                // Three cases: no children yet, no matching child (the array grows
                                // by one), or a match at j, which is followed as is.
                                if ( x.next==null )
                                {
                                        j=0;
                                        x.next=new BareLeaf[1];
                                        x.next[0]=new BareLeaf(chars[k]);
                                }
                                    else

                                if ( j>=x.next.length )
                                { 
                                        j=x.next.length;
                                        x.next=Arrays.copyOf(x.next,j+1);

                                        x.next[j]=new BareLeaf(chars[k]);
                                }

                                x=x.next[j];
                        }

                        x.k=s;
                        x.v=v;

                        return x;
                }

                /**
                 * Exact lookup: the longest term along the filtered path must have been stored
                 * under exactly s as given. A spelling that filters the same but differs in raw
                 * form returns null.
                 */
                BareLeaf get(String s)
                {
                        char chars[]=filter(s);

                        if ( chars==null )
                        {
                                return null;
                        }

                        BareLeaf x=get(chars,0);

                        if ( x!=null && x.k!=null && x.k.equals(s) )
                        {
                                return x;
                        }

                        return null;
                }

                /**
                 * Walks the characters from off as far as the trie goes and returns the last node
                 * on the way that ends a term: the longest key starting at off, or null.
                 */
                private BareLeaf get(char chars[],int off)
                {
                        BareLeaf x=this;
                        BareLeaf found=null;

                        for ( int k=off; k<chars.length; k++ )
                        {
                                if ( x.next==null )
                                {
                                        return found;
                                }

                                int j=0;
                                for ( ; j<x.next.length; j++ )
                                {
                                        if ( x.next[j].c==chars[k] )
                                        {
                                                break;
                                        }
                                }

                                if ( j>=x.next.length )
                                {
                                        return found;
                                }

                                x=x.next[j];
                                if ( x.k!=null )
                                {
                                        found=x;
                                }
                        }

                        return found;
                }

                      /**
                       * Hash and equality follow k; equals hands the argument to String.equals, so
                       * it is true only for a String equal to k.
                       */
                      public int hashCode()
                      {
                              return k.hashCode();
                      }

                      public boolean equals(Object s)
                      {
                              return k.equals(s);
                      }

                /**
                 * Tries each position of the filtered text for the longest key that starts there,
                 * wherever it ends. The last position is skipped
                 * because a one-character suffix is shorter than any stored key. Returns null when
                 * the text filters to nothing usable.
                 */
                Vector<BareRef> stream(String s)
                {
                        char chars[]=filter(s);

                        if ( chars==null ) return null;

                        Vector<BareRef> refs=new Vector<BareRef>();
                        BareRef xref;

                        // Start positions are taken at every character, so a match can begin
                        // inside a word: with key "apple", the text "pineapple" matches at
                        // position 4.
                        for ( int j=0; j<chars.length-1; j++ )
                        {
                                BareLeaf leaf=get(chars,j);

                                if ( leaf!=null && leaf.k==null )
                                {
                                        leaf=null;
                                }

                                if ( leaf!=null && !refs.contains(leaf) && leaf.k!=null )
                                {
                                        xref=new BareRef(j,leaf);
                                        refs.add(xref);
                                }
                        }

                        return refs;
                }
        }

  /**
   * Shared by all instances and built on the first analyze call.
   */
  private static BareLeaf root=null;

  protected void analyze(Primitive p)
  {
          // loadRoot sets root before it opens the file, so after an exception the partly filled
          // trie stays in place and loading is not tried again.
          if ( root==null )
          {
                  try
                  {
                          loadRoot();
                  }catch(Exception e)
                  {
                          e.printStackTrace();
                  }
          }

          if ( !(p instanceof TextPrimitive) ) return;

          TextPrimitive tp=(TextPrimitive)p;

          // stream returns null when the text filters to under three characters.
          Vector<BareRef> matches=root.stream(tp.textPiece);

          if ( matches!=null )
          {
                  Rectangle2D bounds;

                  for ( BareRef ref : matches )
                  {
                          // The bounds are the primitive's whole maxBounds, not the span of the
                          // matched term.
                          bounds=getBoundsFromShapes(tp,ref);
                          PartSpec part=new PartSpec(bounds);

                          part.text=ref.k;
                          part.ext_url=ref.v;
                  }
          }
  }

  private Rectangle2D getBoundsFromShapes(TextPrimitive tp, BareRef ref)
  {
          return tp.maxBounds;
  }


  /**
   * Each line is a key, a tab, then a value; lines without a tab are skipped, and the value keeps
   * any later tabs. Keys that filter to under three characters are ignored by add.
   */
  private static void loadRoot() throws IOException
  {
          root=new BareLeaf((char)0);

         BufferedReader in=new BufferedReader(new InputStreamReader(
                      new FileInputStream("/usr/share/cloudbook/all_terms.txt"),"UTF-8"));
          String line;

          while ( (line=in.readLine())!=null )
          {
                  int j=line.indexOf('\t');
                  if ( j<0 )
                  {
                          continue;
                  }

                  String k=line.substring(0,j);
                  String v=line.substring(j+1);

                  root.add(k,v);
          }

          in.close();
  }
}
