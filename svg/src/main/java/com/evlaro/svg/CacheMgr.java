/*
 * Caches what is learned about an SVG or MathML image for each input stream, so its size can be
 * answered without parsing it again. get() finds or creates a CacheItem keyed by the stream, drops
 * items whose file or stream reports a newer modification time and trims idle items. For a new
 * item it runs a gzip check and a SAX pre-pass that records the document kind, SVG 1.2 hints and a
 * point size from width and height, building a Batik GVT tree when those are missing. getSize()
 * and the public size methods read those results, falling back to GVT or JEuclid layout. Trees and
 * views sit behind weak references and are rebuilt on demand, while a daemon thread started by the
 * first get() purges idle items every few seconds until stop().
 */
package com.evlaro.svg;

import com.evlaro.io.CSInputStream;
import com.evlaro.svg.util.Dimension;
import com.evlaro.svg.util.SVGSize;
import com.evlaro.svg.util.Units;

import java.awt.Graphics2D;
import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.sourceforge.jeuclid.DOMBuilder;
import net.sourceforge.jeuclid.MathMLParserSupport;
import net.sourceforge.jeuclid.context.LayoutContextImpl;
import net.sourceforge.jeuclid.elements.generic.DocumentElement;
import net.sourceforge.jeuclid.layout.JEuclidView;

import org.apache.batik.bridge.BaseScriptingEnvironment;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.SVGUtilities;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.bridge.svg12.SVG12BridgeContext;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.dom.svg.SVGDOMImplementation;
import org.apache.batik.dom.svg.SVGOMDocument;
import org.apache.batik.dom.svg12.SVG12DOMImplementation;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.dom.util.SAXDocumentFactory;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.gvt.renderer.StrokingTextPainter;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Process-wide singleton; every static entry point goes through getInstance(), and stop() swaps in
 * a fresh instance.
 */
public class CacheMgr {
    
    /**
     * Reassigned by stop(), so a caller holding an earlier instance keeps using the old, emptied
     * map rather than the new one.
     */
    private static CacheMgr self=new CacheMgr();
    public static CacheMgr getInstance() { return self; }
    
    /**
     * Keyed by the CSInputStream object itself, so a hit depends on that class's equals and
     * hashCode; reads and writes happen inside synchronized(this) or the synchronized
     * purgeObsolete.
     */
    private Hashtable<CSInputStream,CacheItem> map=new Hashtable<CSInputStream,CacheItem>();
    /**
     * Null until the first get() starts the thread; stop() interrupts it and clears the field.
     */
    private OomWatcher watcher=null;
    
    /**
     * Used without null checks in get(), the pre-pass and every size method, so setLogger must be
     * called before any of them.
     */
    private static transient Logger logger;
    
    // Обеспечиваем автоматическую трёпку кеша, в режиме с
    //  низкой долей используемой памяти начинаем всего в пять
    //  минут, затем уменьшаем вдвое
    private static final long MAX_AGE=5*60*1000;  // ms.
    // Начнём трёпку, если используется память выше этого уровня
    private static final float MAX_BF_TRIMMED=0.81f;
    // Запускаем трёпку с таким периодом
    private static final int WATCH_PERIOD=5*1000;  // ms.
    
    /**
     * Background purger: every WATCH_PERIOD it drops items untouched for MAX_AGE from whichever
     * instance getInstance() returns at that moment.
     */
    private static class OomWatcher extends Thread {
      @Override
      public void run() {
          setPriority(MIN_PRIORITY);
          while(true) {
              try {
                  // The sleep is where an interrupt from stop() ends the loop; an interrupt
                  // arriving during purge() stays pending and makes the next sleep throw at once.
                  sleep(WATCH_PERIOD);
              }
              catch(InterruptedException e) {
                  return;
              }

              purge();
          }
      }
    };

    /**
     * Everything known about one input: flags and sizes set by the pre-pass in get(), plus lazily
     * built Batik or JEuclid structures that purgeObsolete nulls out when the item is evicted.
     */
    public static class CacheItem {
        // Поля заполняются во время preAnalyze
        // Внутренняя структура документа - SVG
        public static final int KIND_SVG=1;
        // Внутренняя структура документа - MathML
        public static final int KIND_MathML=2;
        // Внутренняя структура документа - TeX!
        public static final int KIND_TeX=3;
        
        /**
         * Weak, so the collector may reclaim the tree between calls; getRoot() rebuilds it when
         * get() on the reference returns null.
         */
        WeakReference<GraphicsNode> gvtRoot=null;
        /**
         * Replaced on every getRootImpl run; getSizeWithGVT reads the document size from it, so a
         * tree must have been built first.
         */
        BridgeContext ctx=null;  // кешируем вместе с gvtRoot
        SVGDocument doc=null;  // кешируем вместе с gvtRoot
        /**
         * Set by the pre-pass on Inkscape or SVG 1.2 markers and by the retry in getRootImpl; it
         * picks the SVG 1.2 DOM factory when the tree is built.
         */
        boolean isInkscape=false;
        /**
         * Set true just before the pre-pass parse and cleared when any svg element carries an
         * overflow attribute.
         */
        boolean hackOverflow=false;
        /**
         * True when the first two bytes match the gzip magic; getStream then decompresses.
         */
        boolean svgz=false;
        boolean fileExists=false;
        /**
         * Set when an svg element has no version attribute or has version "1".
         */
        boolean badVersion=false;
        // Если сущ., то считаем по нему:
            Dimension2D imageSize=null;  // из width и height, иначе по GVT
        // Если нет imageSize, то вот такой viewPort:
            Dimension2D viewPort=null;  // вынимаем из width и height
        /**
         * Modification time at insertion, from the file when readable or from the stream
         * otherwise; get() treats the item as stale when either source later reports a newer time.
         */
        long lastModified=0;
        // Помечается текущим временем на первом get() и при каждом следующем тоже
        long lastTouched=0;
        CSInputStream stream;
        /**
         * The item stays in the map after such a failure, keeping whatever fields the pre-pass had
         * set before it threw.
         */
        boolean badStream=false;  // set if preAnalyze has failed for any reason on first add
        /**
         * Taken from stream.getFN(); may be null for an embedded stream, in which case getRootImpl
         * passes no document URI.
         */
        String path;
        int kind=KIND_SVG;  // SVG по умолчанию, иначе - MathML, TeX и др.
        // Обрабатываемые для MathML и TeX поля
        DocumentElement jEuclidDom=null;
        /**
         * Weak, so the view can be collected and rebuilt by getEuclidView; the parsed jEuclidDom
         * above it is held strongly until eviction.
         */
        WeakReference<JEuclidView> jEuclidView=null;
        
        /**
         * lastTouched is stamped here and again by get(); lastModified and fileExists are left for
         * get() to fill.
         */
        CacheItem(CSInputStream input) {
            stream=input; // no clone() ?
            lastTouched=System.currentTimeMillis();
            path=stream.getFN();
        }
        
        /**
         * Every returned wrapper reads the one shared stream after the seek, so a caller should
         * finish reading before another getStream call repositions it. svgz must already be set by
         * checkForGz, or compressed bytes are handed on undecoded.
         */
        InputStream getStream() throws IOException {
            stream.seek(0,1);
            InputStream in=stream;
            if(svgz)
                in=new GZIPInputStream(in);
            else
                in=new BufferedInputStream(in);
            return in;
        }
        
        /**
         * Reads two bytes with the same seek call before and after, so the check leaves the stream
         * where getStream will reposition it anyway; fewer than two bytes means not gzip.
         */
        private boolean checkForGz() throws IOException {
            byte buff[]=new byte[2];
            stream.seek(0,1);
            int readed=stream.read(buff);
            if(readed!=2) {
                stream.seek(0,1);
                return false;
            }
            
            // Builds a little-endian 16-bit value: bytes 0x1f then 0x8b give 0x8b00 | 0x1f =
            // 0x8b1f, which equals GZIPInputStream.GZIP_MAGIC.
            int testNum=(buff[1]<<8)& 0xff00 | buff[0];
            stream.seek(0,1);
            return testNum==GZIPInputStream.GZIP_MAGIC;
        }
        
        /**
         * Prefers the DOM left by an earlier getRoot() so Batik need not parse again; before that
         * it streams the raw bytes.
         */
        TranscoderInput getInput() throws IOException {
            if(doc!=null)
                return new TranscoderInput(doc);
            return new TranscoderInput(getStream());
        }
        
        /**
         * Returns the weakly held tree if it survived; otherwise getRootImpl rebuilds it, which
         * also replaces ctx and doc.
         */
        GraphicsNode getRoot() throws IOException {
            GraphicsNode node=(gvtRoot==null)?(null):(gvtRoot.get());
            if(node!=null)
                return node;
            
            node=getRootImpl();
            gvtRoot=new WeakReference<GraphicsNode>(node);
            return node;
        }

        /**
         * Reads width and height from a viewBox list, used only as the base for percentage sizes.
         * For "0,0 100 50" the third token "100" and fourth "50" are parsed; null comes back for a
         * null string, fewer than four tokens, or a value SVGSize does not report as non-negative
         * pixels.
         */
        static Dimension2D getDimensionFromViewBox(String viewBoxString) {
            if (viewBoxString == null) {
                return null;
            }
            String s = viewBoxString;
            int currtb = 0;
            int significantCnt = 0;
            int strSize = s.length();
            SVGSize width = null, height = null;

            // iterates over tokens in viewBox attr and extracts the 3rd and 4th
            // numbers from them (``width'' and ``height'' respectively)
            while (currtb < strSize) {
                char c = s.charAt(currtb);

                // skip spaces and commas
                if (c == ',' || Character.isWhitespace(c)) {
                    currtb++;
                    continue;
                }
                // Counts non-separator tokens; tokens past the fourth are scanned but ignored.
                significantCnt++;
                int nexttb = strSize;

                // searching for the next token
                for (int i = currtb + 1; i < nexttb; i++) {
                    char curChar = s.charAt(i);

                    // found the end of the current token
                    if (curChar == ',' || Character.isWhitespace(curChar)) {
                        nexttb = i;
                        break;
                    }
                }

                // parsing and saving width and height
                switch (significantCnt) {
                    case 3:
                        width = SVGSize.parseSVGSize(s.substring(currtb, nexttb));
                        break;

                    case 4:
                        height = SVGSize.parseSVGSize(s.substring(currtb, nexttb));
                        break;
                }
                // Jumps to the separator that ended the token; the outer loop then skips it.
                currtb = nexttb;
            }

            // test for given in pixels
            if ((width == null) || (width.value < 0) || (width.unitOfMeasure != Units.Pixel)) {
                return null;
            }

            if ((height == null) || (height.value < 0) || (height.unitOfMeasure != Units.Pixel)) {
                return null;
            }

            logger.info("getDimensionFromViewBox => " + width.value + "x" + height.value);
            return new Dimension(width.value, height.value);
        }

        /**
         * Returns the first font-size in a style string when it parses as a positive point value,
         * else 12. "fill:red;font-size:14pt" yields 14 if SVGSize reads "14pt" as points;
         * "font-size:1em" or a missing property yields 12.
         */
        static float retrieveFontSizeFromStyle(String styleString) {
            if (styleString == null) {
                return 12.f;
            }

            int fontSizeIndex = styleString.indexOf("font-size:");

            if (fontSizeIndex == -1) {
                return 12.f;
            }

            String s = styleString;
            // Skips the ten characters of "font-size:"; spaces and semicolons after it are passed
            // over before the value token.
            int currtb = fontSizeIndex + 10;
            int strSize = s.length();
            SVGSize fontSize = null;

            // takes the first token after ``font-size:''
            while (currtb < strSize) {
                char c = s.charAt(currtb);

                // skip spaces and semicolons
                if (c == ';' || Character.isWhitespace(c)) {
                    currtb++;
                    continue;
                }
                int nexttb = strSize;

                // searching for the end of the token
                for (int i = currtb + 1; i < nexttb; i++) {
                    char curChar = s.charAt(i);

                    // found the end of the current token
                    if (curChar == ';' || Character.isWhitespace(curChar)) {
                        nexttb = i;
                        break;
                    }
                }
                fontSize = SVGSize.parseSVGSize(s.substring(currtb, nexttb));
                // Only the first token is taken; if the string ends right after the colon,
                // fontSize stays null and 12 is returned.
                break; // get only first one item
            }

            // test for positive and given in points
            if ((fontSize == null) || !(fontSize.value > 0) || (fontSize.unitOfMeasure != Units.Point)) {
                return 12.f;
            }
            return (float) fontSize.value;
        }

        /**
         * Converts a parsed length to points at 72 per inch. Examples: 2em with fontSize 12 gives
         * 24; 1in gives 72; 2.54cm and 25.4mm each give 72; 3pc gives 36. Pixels pass through
         * unchanged, and a unit not listed leaves the result at 0.
         */
        static double convertToPoints(SVGSize dim, float fontSize, double viewBoxDim) {
            double returnValue = 0;

            switch (dim.unitOfMeasure) {
                case Em:
                    returnValue = dim.value * fontSize;

                    break;

                case Inch:
                    returnValue = _72dpi * dim.value;

                    break;

                case Centimeter:
                    returnValue = _72dpi * dim.value / 2.54;

                    break;

                case Millimeter:
                    returnValue = _72dpi * dim.value / 25.4;

                    break;

                case Point:
                    returnValue = dim.value;

                    break;

                case Pica:
                    returnValue = 12.0 * dim.value;

                    break;

                case Pixel:
                    returnValue = dim.value;
                    break;

                // Uses the viewBox dimension passed in; with no usable viewBox the caller passes
                // 0.0, so 50% becomes 0, while 50% of 200 gives 100.
                case Percent:
                    returnValue = 0.01 * dim.value * viewBoxDim;
                    break;

            }
            return returnValue;
        }

        /**
         * Receives SAX events from the pre-pass and writes its findings straight into the
         * CacheItem it was built for.
         */
        private static class MySaxHandler extends DefaultHandler {
            private CacheItem ci;
            MySaxHandler(CacheItem item) {
                super();
                ci=item;
            }
            
            /**
             * Elements are matched by local name, ignoring case, which relies on the
             * namespace-aware parser set up in preAnalyzeForSizesAndHacks.
             */
            @Override
            public void startElement(String uri, String localName, String qName,
                    Attributes attributes) throws SAXException {
                // These element names only mark the item for the SVG 1.2 factory and end handling
                // of that element.
                if(localName.equalsIgnoreCase("flowRoot")) {
                    ci.isInkscape=true;
                    return;
                }
                if(localName.equalsIgnoreCase("description")
                   || localName.equalsIgnoreCase("instructions")){
                    ci.isInkscape=true;
                    return;
                }
                // No return here: a math element records MathML and handling goes on to the svg
                // test, which cannot match the same name. A later svg element sets kind back to
                // SVG.
                if(localName.equalsIgnoreCase("mathml") ||
                        localName.equalsIgnoreCase("math")) {
                    ci.kind=CacheItem.KIND_MathML;
                    // Fallthrough
                }
                // Runs for every svg element, nested ones included; the last one seen sets kind,
                // and a later one with positive width and height overwrites the sizes.
                if(localName.equalsIgnoreCase("svg")) {
                    ci.kind=CacheItem.KIND_SVG;
                    String s=attributes.getValue("inkscape","version");
                    if(s!=null)
                        ci.isInkscape=true;
                    
                    // Any overflow attribute clears the true value set before parsing.
                    s=attributes.getValue("overflow");
                    if(s!=null)
                        ci.hackOverflow=false;
                    
                    // A missing version counts as "1" and so sets badVersion.
                    s=attributes.getValue("version");
                    if(s==null)
                        s="1";
                    if(s.equals("1"))
                        ci.badVersion=true;
                    
                    SVGSize dimW=SVGSize.parseSVGSize(attributes.getValue("width"));
                    SVGSize dimH=SVGSize.parseSVGSize(attributes.getValue("height"));
                    
                    // Check for non-null and positive value of sizes
                    if (SVGSize.isNonNullAndPositive(dimW) && SVGSize.isNonNullAndPositive(dimH)) {
                        // viewBox is parsed only when a size is a percentage, and style only when
                        // a size is in em.
                        Dimension2D viewBoxDim = null;
                        
                        if((dimW.unitOfMeasure==Units.Percent)
                           || (dimH.unitOfMeasure==Units.Percent))
                        {
                            viewBoxDim = getDimensionFromViewBox(attributes.getValue("viewBox"));
                        }
                        
                        float fontSize = 12f;
                        
                        if((dimW.unitOfMeasure==Units.Em)
                           || (dimH.unitOfMeasure==Units.Em))
                        {
                            fontSize = retrieveFontSizeFromStyle(attributes.getValue("style"));
                        }
                        
                        // Example: width="50%" height="2em" with viewBox "0 0 300 200" read as
                        // pixels and style "font-size:10pt" gives 0.01*50*300 = 150 by 2*10 = 20
                        // points.
                        final double widthPt=convertToPoints(dimW, fontSize,((viewBoxDim!=null)?(viewBoxDim.getWidth()):(0.0)));
                        final double heightPt=convertToPoints(dimH, fontSize,((viewBoxDim!=null)?(viewBoxDim.getHeight()):(0.0)));
                        ci.viewPort=new Dimension(widthPt,heightPt);
                        // imageSize shares the viewPort object, so both report the same size.
                        ci.imageSize=ci.viewPort;
                    }
                    // Without positive width and height the full GVT tree is built now, inside the
                    // parse; once some svg element has set viewPort, later ones skip this.
                    if (ci.viewPort == null) {
                        try {
                            Dimension2D gvtSize=ci.getSizeWithGVT();
                            
                            // A 1 by 1 GVT size, like a build that throws IOException, falls back
                            // to 400 by 400.
                            if(gvtSize!=null && gvtSize.getWidth()==1 && gvtSize.getHeight()==1)
                                ci.imageSize=new Dimension(400.0, 400.0);
                            else
                                ci.imageSize=gvtSize;
                        } catch (IOException e) {
                            stackTrace("?",e);
                            // TODO: maybe throw ex.
                            ci.imageSize=new Dimension(400.0, 400.0);
                        }
                    }
                }
            }
            
            /**
             * Any namespace declaration whose URI contains "inkscape" marks the item for the SVG
             * 1.2 factory.
             */
            @Override
            public void startPrefixMapping(String prefix, String uri)
                 throws SAXException
            {
                if(uri.contains("inkscape"))
                    ci.isInkscape=true;
            }
            
            /**
             * Serves known SVG and MathML DTDs and any .ent or .mod entity from the classpath by
             * the last path segment of the system id; other ids return null and the parser
             * resolves them itself.
             */
            @Override
            public InputSource resolveEntity(String publicId,String systemId)
                throws IOException,SAXException
            {
                // The SVG namespace URI used as a system id is mapped to the SVG 1.0 DTD, so it is
                // served as "/svg10.dtd".
                if(systemId.equals("http://www.w3.org/2000/svg"))
                    systemId="http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd";
                if(systemId.startsWith("http://www.w3.org/Graphics/SVG/")
                    || systemId.startsWith("http://www.w3.org/TR/2001/REC-SVG-20010904/DTD")
                    || systemId.startsWith("http://www.w3.org/TR/MathML")
                    || systemId.endsWith(".ent")
                    || systemId.endsWith(".mod"))
                {
                    // Example: ".../DTD/svg10.dtd" becomes the resource "/svg10.dtd"; a missing
                    // resource gives an InputSource with a null stream.
                    String fn=systemId.substring(systemId.lastIndexOf('/')+1);
                    InputStream in=getClass().getResourceAsStream("/"+fn);
                    return new InputSource(in);
                }
                return null;
            }
        }
        /**
         * SAX pre-pass run once by get() on a new item. It prefers the Xerces factory by class
         * name, uses the JAXP default when that class cannot be loaded, and wraps any parse
         * failure in IOException so get() can set badStream.
         */
        private void preAnalyzeForSizesAndHacks() throws IOException {
            SAXParserFactory inputFactory=null;
            Class<?> xerces=null;
            
            ClassLoader aSvgClassLoader=getClass().getClassLoader();
            // The context class loader is set to this module's loader so JAXP lookups made on this
            // thread see the same classes; the previous loader is not restored.
            Thread.currentThread().setContextClassLoader(aSvgClassLoader);
            
            try {
                xerces=Class.forName("org.apache.xerces.jaxp.SAXParserFactoryImpl");
                
                if(xerces!=null)
                    inputFactory=(SAXParserFactory)xerces.newInstance();
                else
                    inputFactory=SAXParserFactory.newInstance();
            }catch(FactoryConfigurationError suxx) {
                stackTrace("XML is BAD",suxx);
                stackTrace("Xerces = "+xerces,suxx.getException());
                // A factory configuration error ends the pre-pass without parsing, leaving kind,
                // sizes and flags at their defaults and badStream unset.
                return;
            }catch(Exception e2) {
                // Without Xerces the default factory parses.
                stackTrace("Xerces is lost",e2);
                inputFactory=SAXParserFactory.newInstance();
            }
            
            // Namespace awareness gives the handler local names and prefix mappings; validation is
            // off, so the document is not checked against its DTD.
            inputFactory.setNamespaceAware(true);
            inputFactory.setValidating(false);
            try {
                SAXParser sp=inputFactory.newSAXParser();
                hackOverflow=true; // default value, it will be changed during parsing
                // The handler may build the tree from the same stream, so the parse reads a copy.
                sp.parse(new ByteArrayInputStream(getStream().readAllBytes()),new MySaxHandler(this));
            } catch (Exception e) {
                stackTrace("Parse stream",e);
                // Only the message text is carried on; the full exception was logged by stackTrace
                // just above.
                throw new IOException(e.toString());
            }
            logger.info("preAnalyzeForSizesAndHacks: inkscape="+isInkscape+", overflow="+hackOverflow+", Z="+svgz+", badVer="+badVersion+", viewPort="+viewPort+", imageSize="+imageSize);
        }

        /**
         * Loads the document's scripts and dispatches the SVG load event after the tree is built;
         * on SVG 1.2 contexts the animation clock is set to the root element's snapshot time.
         */
        private void applyScripts(BridgeContext ctx, SVGDocument doc) {
            BaseScriptingEnvironment se=new BaseScriptingEnvironment(ctx);
            se.loadScripts();
            se.dispatchSVGLoadEvent();
            if(ctx.isSVG12() == true){
                float t=SVGUtilities.convertSnapshotTime(doc.getRootElement(),null);
                ctx.getAnimationEngine().setCurrentTime(t);
            }             
        }
        /**
         * Parses the stream into a DOM, builds the GVT tree and stores doc and ctx on the item.
         * When width times height comes out as exactly 1 it retries with an SVG 1.2 DOM and
         * bridge, rolling back to SVG 1.1 if that build throws.
         */
        private GraphicsNode getRootImpl() throws IOException {
            final String parser=XMLResourceDescriptor.getXMLParserClassName();
            SAXDocumentFactory factory;
            
            // isInkscape, set by the pre-pass, selects the SVG 1.2 DOM implementation; otherwise
            // Batik's SVG document factory is used.
            if(isInkscape)
                factory=new SAXDocumentFactory(SVG12DOMImplementation.getDOMImplementation(),parser);
            else
                factory=new SAXSVGDocumentFactory(parser);
            
            factory.setValidating(false);
            
            // An embedded stream without a path has no URI.
            String fp=path;
            if(fp!=null) {
                File f=new File(fp);
                if(f.exists()) {
                    // Existing files get an absolute file URI so relative references in the
                    // document resolve against their folder.
                    fp = f.toURI().toString();
                }
                else if(fp.startsWith("http://") ||
                        fp.startsWith("https://") ||
                        fp.startsWith("ftp://")) {
                    // remote URLs are used as they are
                } else {
                    // A path that is neither an existing file nor an http, https or ftp URL is
                    // still turned into a file URI, made absolute against the current directory.
                    fp = f.toURI().toString();
                }
            }
            
            InputStream docStream=getStream();

            doc=(SVGDocument)factory.createDocument(fp,docStream);
            // This user agent sets the pixel-to-millimeter factor and swaps broken references for
            // the BrokenLink.svg placeholder; an exception there yields null.
            ctx=new BridgeContext(new UserAgentAdapter(){
                public float getPixelUnitToMillimeter(){
                    return 0.35277775f; 
                }
                public SVGDocument getBrokenLinkDocument(Element e, String url,
                                                  String message){
                    try {
                        return getBrokenHolder(e, url, message);
                    } catch(Exception ea){
                        ea.printStackTrace();
                        return null;
                    }
                }
            });
            ctx.setTextPainter(StrokingTextPainter.getInstance());
            GVTBuilder builder=new GVTBuilder();

            GraphicsNode gvtRoot=builder.build(ctx, doc);
            applyScripts(ctx,doc);
            // Document size comes from the context after building; a width or height below 1 is
            // replaced by the top viewport's value.
            Dimension2D dd=ctx.getDocumentSize();
            float docWidth=(float)dd.getWidth();
            float docHeight=(float)dd.getHeight();
            logger.info("getRoot(): size="+docWidth+"x"+docHeight+", retn="+dd);

            // fall back to the top viewport for a degenerate document size
            try {
                dd=ctx.getTopViewport();
                if(dd!=null) {
                    logger.info("getRoot(): top vp="+dd.getWidth()+"x"+dd.getHeight());
                    if(docWidth<1)
                        docWidth=(float)dd.getWidth();
                    if(docHeight<1)
                        docHeight=(float)dd.getHeight();
                } else {
                    logger.info("getRoot(): no top vp");
                }
            } catch (Throwable evp) {
                logger.info("getRoot(): getTopViewport => "+evp);
                stackTrace(path, evp);
            }

            // Only a product of exactly 1, such as 1 by 1 after the viewport fallback, triggers
            // the retry; 0 by 0 does not.
            if(docWidth*docHeight==1) {
                // ---------- Retry for SVG 1.2 on failure ---------- //

                isInkscape=true;
                // The first tree is dropped and the stream closed; the retry works from the parsed
                // DOM, not from the bytes.
                gvtRoot=null;
                docStream.close();

                logger.info("getRoot(): enforced SVG 1.2="+isInkscape);
                SVGDocument doc2=doc;
                
                try {
                    // A DOM built by the SVG 1.1 factory is deep-cloned into the SVG 1.2
                    // implementation and given the same URL so relative references still resolve;
                    // an unparsable URL is ignored.
                    if (doc.getImplementation() instanceof SVG12DOMImplementation == false){
                        // clone the document into an SVG 1.2 DOM
                        DOMImplementation impl =SVG12DOMImplementation.getDOMImplementation();
                        doc2=(SVGDocument)DOMUtilities.deepCloneDocument(doc,impl);
                        if(fp!=null) {
                            try {
                                URL url=new URL(fp);
                                ((SVGOMDocument)doc2).setURLObject(url);
                            }catch(MalformedURLException mue) { }
                        }
                    }
                    logger.info("getRoot(): DOM updated to 1.2");
                    
                    // The retry contexts use a plain UserAgentAdapter, so the pixel factor and
                    // broken-link placeholder set above do not apply to them.
                    ctx=new SVG12BridgeContext(new UserAgentAdapter());
                    ctx.setTextPainter(StrokingTextPainter.getInstance());
                    gvtRoot=builder.build(ctx,doc2);
                    logger.info("getRoot(): GN ok");
                }catch(Exception e) {
                    logger.info("getRoot(): GN => "+e);
                    logger.info("getRoot(): rolled back to SVG 1.1");
                    // isInkscape is reset so later rebuilds start with the SVG 1.1 factory again.
                    doc2=doc;  // for cleaness
                    isInkscape=false;
                    
                    ctx=new BridgeContext(new UserAgentAdapter());
                    ctx.setTextPainter(StrokingTextPainter.getInstance());
                    gvtRoot=builder.build(ctx,doc2);
                }
                // Scripts run again because the new context and tree have not seen them.
                applyScripts(ctx,doc2);
                
                // The recomputed size is only logged here; callers read it from ctx.
                docWidth=(float)ctx.getDocumentSize().getWidth();
                docHeight=(float)ctx.getDocumentSize().getHeight();
                logger.info("getRoot(1."+(isInkscape?("2"):("1"))+"): "+docWidth+"x"+docHeight);
            } else {
                docStream.close();
            }
            return gvtRoot;
        }

        /**
         * Builds or reuses the tree through getRoot and reports the context's document size; when
         * width times height is under 20, e.g. 4 by 4 = 16, the tree's bounds replace it.
         */
        Dimension2D getSizeWithGVT() throws IOException {
            GraphicsNode gn=getRoot();
            Dimension2D imgSz=ctx.getDocumentSize();

            logger.info("getSizeWithGVT => getDocumentSize: "+imgSz.getWidth()+"x"+imgSz.getHeight());
            if(imgSz.getWidth()*imgSz.getHeight()<20) {
                Rectangle2D bounds=gn.getBounds();
                // The Dimension2D returned by getDocumentSize is resized in place.
                imgSz.setSize(bounds.getWidth(),bounds.getHeight());
                logger.info("getSizeWithGVT => getBounds: "+imgSz.getWidth()+"x"+imgSz.getHeight()+", "+bounds);
            }

            logger.info("getSizeWithGVT => "+imgSz.getWidth()+"x"+imgSz.getHeight());
            return imgSz;
        }
        
        /**
         * Returns the weakly cached JEuclid view, building one on a scratch image when it was
         * collected; a MathML parse error gives null rather than an exception.
         */
        JEuclidView getEuclidView() throws IOException {
            JEuclidView node=null;
            
            node=(jEuclidView==null)?(null):(jEuclidView.get());
            if(node!=null)
                return node;
            
            try {
                node=getEuclidViewImpl(null);
                jEuclidView=new WeakReference<JEuclidView>(node);
                return node;
            }catch(SAXException esax) {
                logger.info("getEuclidView: (_)(_) = "+esax);
                stackTrace("getEuclidView: (_)(_) = "+esax,esax);
                return null;
            }
        }
        /**
         * Builds a fresh view laid out against the caller's graphics on every call, neither
         * reading nor updating the weak cache.
         */
        JEuclidView getEuclidView(Graphics2D gr) throws IOException {
            JEuclidView node=null;
            try {
                node=getEuclidViewImpl(gr);
                return node;
            }catch(SAXException esax) {
                logger.info("getEuclidView: (_)(_) = "+esax);
                stackTrace("getEuclidView: (_)(_) = "+esax,esax);
                return null;
            }
        }
        /**
         * Parses the MathML once into jEuclidDom; each call then creates a new layout context
         * copied from the defaults and a new view on it.
         */
        private JEuclidView getEuclidViewImpl(Graphics2D gr) throws IOException, SAXException {
            JEuclidView node=null;
            if(jEuclidDom==null) {
                     /* Need to create the DOMInterface object that 
                     * will be used to render the document */
                    // 1. Use standard DOM to parse MathML
                    Document stdDomNode = MathMLParserSupport.parseInputStreamXML(getStream());
                    // 2. create Jeuclid DOM tree from standard DOM tree
                    jEuclidDom=DOMBuilder.getInstance().createJeuclidDom(stdDomNode, true, true);
            }

            LayoutContextImpl impl = new LayoutContextImpl(LayoutContextImpl.getDefaultLayoutContext());
            if(gr==null) {
                // Without caller graphics, a 1 by 1 RGB image supplies a Graphics2D for measuring.
                BufferedImage tempimage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                Graphics2D tempg = (Graphics2D) tempimage.getGraphics();
                node=new JEuclidView(jEuclidDom, impl, tempg);
            } else {
                node=new JEuclidView(jEuclidDom, impl, gr);
            }
            
            return node;
           }
        /**
         * Width is the view width and height is ascent plus descent; ascent 10 and descent 3 give
         * a height of 13.
         */
        Dimension2D getSizeAsJEuclid() throws IOException {
            JEuclidView view=getEuclidView();
            float width=view.getWidth();
            float ascent=view.getAscentHeight(),
                    height=(view.getDescentHeight()+ascent);
            return new Dimension(width,height);
        }
    }
    
    /**
     * Private; instances come only from the self field and stop().
     */
    private CacheMgr() {
    }
    
    // Выкидывает из кеша элементы, к которым не обращались
    //  позже момента lastChance
    synchronized private int purgeObsolete(long lastChance) {
        // Heavy fields of each evicted item are nulled too, so a caller still holding the item no
        // longer keeps its DOM, context, stream or JEuclid data alive. Returns the count, which
        // callers use to decide whether to run the collector.
        int purged=0;
        Enumeration<CSInputStream> keys=map.keys();
        while(keys.hasMoreElements()) {
            CSInputStream k=keys.nextElement();
            CacheItem ci=null;
            ci=map.get(k);
            
            if(ci!=null && ci.lastTouched<=lastChance) {
                logger.info("CacheMgr:purge("+ci.path+")");
                map.remove(k);
                ci.ctx=null;
                ci.doc=null;
                if(ci.gvtRoot!=null)
                    ci.gvtRoot.clear();
                ci.gvtRoot=null;
                ci.stream=null;
                ci.path=null;
                ci.jEuclidView=null;
                ci.jEuclidDom=null;
                ++purged;
            }
        }
        return purged;
    }
    
    /**
     * Called from get() after each lookup; with foo set it first drops items idle for MAX_AGE and,
     * if any went, collects garbage and logs heap figures.
     */
    private void lackTrimming(long tick, boolean foo) {
       Runtime run=Runtime.getRuntime();
       if(foo) {
           int k=purgeObsolete(tick-MAX_AGE);
           if(k>0) {
               run.gc();
               // The two percentages are used heap against the current heap and against the
               // maximum heap.
               logger.info("MemInfo: used="+((run.totalMemory()-run.freeMemory())/1024/1024)+"M of "+(run.totalMemory()/1024/1024)+"M, peak="+(run.maxMemory()/1024/1024)+"M, (used/peak)="+(100f*(run.totalMemory()-run.freeMemory())/run.totalMemory())+"%/"+(100f*(run.totalMemory()-run.freeMemory())/run.maxMemory())+"%");
           }
       }
       // Each pass halves the age limit while heap use stays above MAX_BF_TRIMMED; the first pass
       // below it ends the loop.
       for(int divisor=2; MAX_AGE/divisor>60*60*1000; divisor*=2) {
           // Measured against maxMemory: 850 MB used with a 1000 MB maximum gives 0.85, which
           // exceeds 0.81 and triggers a purge.
           float usedRatio=((float)(run.totalMemory()-run.freeMemory()))/run.maxMemory();
           if(usedRatio>MAX_BF_TRIMMED) {
               int k=purgeObsolete(tick-(MAX_AGE/divisor));
               if(k>0) {
                  // Finalization and two collections follow only when something was removed.
                  run.runFinalization();
                  run.gc();
                  run.gc();
               }
           } else {
               break;
           }
       }
    }
    
    /**
     * Returns the cached item for the stream, creating and registering it when absent or stale.
     * Lookup, staleness check and insertion share one lock, so two threads asking for the same new
     * key get the same item. The gzip check and pre-pass then run outside the lock; an IOException
     * there only sets badStream and the item is still returned.
     */
    public CacheItem get(CSInputStream k) throws IOException {
        final long thisTick=System.currentTimeMillis();
        
        synchronized (this) {
            // The watcher starts on first use and is a daemon, so it does not keep the JVM alive.
            if(watcher==null) {
                watcher=new OomWatcher();
                watcher.setDaemon(true);
                watcher.start();
            }
        }
        
            CacheItem ci = null;

            // filePath serves the file-based staleness check and, for embedded streams, is then
            // replaced by a label used only in log lines.
            String filePath = k.getFN();
            boolean added = false;
            synchronized (this) {
                // try to find in map if present then reset timer and return
            	
                ci = map.get(k);
                File ff = (filePath != null) ? new File(filePath) : null;
                if(filePath == null){
                	filePath ="(embedded)";
                }
                if (ci != null) 
                 {
                    // The file is checked first, the stream's own time second; e.g. recorded 1000
                    // and file now 2000 makes ci null and forces a new item.
                    if (ff != null && ff.exists() && ff.lastModified() > ci.lastModified) {
                        logger.info("CacheMgr:file changed("+filePath+")");
                        ci = null; 
                    } else if (k.getLastModified() > ci.lastModified) {
                        logger.info("CacheMgr:file changed("+filePath+")");
                        ci = null;
                    }
                }
                if(ci!=null) {
                    logger.info("CacheMgr:get("+filePath+") => ctx="+ci.ctx+", root="+ci.gvtRoot);
                    ci.lastTouched=thisTick;
                }
                else {
                    // A stale item is replaced under the same key by map.put, not removed first.
                    ci=new CacheItem(k);
                    ci.fileExists=ff!=null && ff.canRead();
                    // Missing or unreadable files take their time from the stream, matching the
                    // second staleness check.
                    ci.lastModified=ci.fileExists ? ff.lastModified() : k.getLastModified();
                    ci.lastTouched=thisTick;
                    // Положим здесь же, чтобы точно не было паралельного put()
                    map.put(k, ci);
                    // Marks that this call owns the slow analysis below; callers that found the
                    // item skip it.
                    added = true;
                }
            }

            // This call's trimming cannot evict the item just stored: its lastTouched equals
            // thisTick and every cutoff used is earlier.
            lackTrimming(thisTick,true);
            // The lengthy analysis runs outside the lock
            if(added) {
                try {
                    // The gzip check must come first, because the pre-pass reads through
                    // getStream, which decompresses only once svgz is set.
                    ci.svgz=ci.checkForGz();
                    logger.info("Added to cache: "+ci.path+", SVGZ="+ci.svgz);
                    ci.preAnalyzeForSizesAndHacks();
                    logger.info("Added to cache: "+ci.path+", parsed");
                } catch (IOException e) {
                    logger.info(e+": pre-analysis failed, SVGZ="+ci.svgz);
                    stackTrace(ci.path, e);
                    ci.badStream = true;
                }
            }
            
            return ci;
    }

    /**
     * Shared body of the public size methods. Starts from 400 by 400, returned as is for a TeX or
     * other kind and when anything throws before the result is copied. For SVG, fast mode reads
     * imageSize, then viewPort, before building a tree; otherwise the GVT size is computed. MathML
     * sizes come from the JEuclid layout.
     */
    private static double[] getSize(CSInputStream k, boolean fast) {
        final double[] retn=new double[2];
        retn[0]=400;
        retn[1]=400;
        try{
            CacheItem ci=CacheMgr.getInstance().get(k);
            if(ci==null)
                return retn;
            Dimension2D dd;
            if(ci.kind==CacheItem.KIND_SVG) {
                if(!fast) {
                    dd=ci.getSizeWithGVT();
                } else {
                    dd=ci.imageSize;
                    if(dd==null)
                        dd=ci.viewPort;
                }
                if(dd==null)
                    dd=ci.getSizeWithGVT();
            }
            else if(ci.kind==CacheItem.KIND_MathML) {
                dd=ci.getSizeAsJEuclid();
            }
            else
                dd=new Dimension(400.0,400.0);
            retn[0]=dd.getWidth();
            retn[1]=dd.getHeight();
            logger.info("getSize: => "+dd.getWidth()+"x"+dd.getHeight());
        } catch(Exception e) {
            logger.info("getSize: (_)(_) = "+e);
            stackTrace("getSize: (_)(_) = "+e,e);
        }
        return retn;
    }
    
    /**
     * Walks the cause chain and writes each throwable with its stack trace to both the logger and
     * standard error.
     */
    static void stackTrace(String pfx, Throwable e) {
        for(; e!=null; e=e.getCause()) {
            ByteArrayOutputStream bs=new ByteArrayOutputStream();
            PrintStream ps=new PrintStream(bs);
            e.printStackTrace(ps);
            ps.close();
            logger.info(pfx+":"+e+"\n"+(new String(bs.toByteArray())));
            System.err.println(pfx+":"+e+"\n"+(new String(bs.toByteArray())));
        }
    }
    
    /**
     * Builds or reuses the GVT tree for SVG and the JEuclid layout for MathML; pre-pass sizes are
     * not used.
     */
    public static double[] getSizeWithGVT(CSInputStream k) {
        logger.info("getSizeWithGVT: "+k.getFN());
        return getSize(k,false);
    }
    /**
     * Same computation as getSizeWithGVT(k); only the log lines differ.
     */
    public static double[] getImagePointSize(CSInputStream k) {
        logger.info("getImagePointSize: "+k.getFN());
        
        double d[]=getSize(k,false);
        logger.info("image points = "+d[0]+", "+d[1]);
        return d;
    }
    /**
     * Also getSize(k,false): MathML or SVG handling is chosen by the item's kind, not by which of
     * these methods is called.
     */
    public static double[] getMathImagePointSize(CSInputStream k) {
        logger.info("getMathImagePointSize: "+k.getFN());
        double d[]=getSize(k,false);
        logger.info("image points = "+d[0]+", "+d[1]);
        return d;
    }
    /**
     * Points per inch; convertToPoints multiplies inches by it and divides by 2.54 or 25.4 for
     * centimeters and millimeters.
     */
    private static final double _72dpi=72.0;
    private static final double _96dpi=96.0;
    private static final double DPI=_72dpi;
    private static final float _dpiFix=(float)(_72dpi/_96dpi);
    /**
     * Must be called before first use; see the logger field.
     */
    public static void setLogger(Logger log) {
        logger=log;
    }

    /**
     * Evicts every item, since the cutoff lies after any lastTouched stamped so far, and
     * interrupts the watcher; the next get() on the new singleton starts another watcher.
     */
    public static void stop() {
        CacheMgr c=getInstance();
        c.purgeObsolete(System.currentTimeMillis()+1);
        if(self.watcher!=null) {
            self.watcher.interrupt();
            self.watcher=null;
        }
        // A fresh, empty cache serves the kit if it starts again.
        self=new CacheMgr();
    }
    
    /**
     * Drops items idle longer than MAX_AGE; unlike get(), it runs no memory-based trimming.
     */
    public static void purge() {
        CacheMgr c=getInstance();
        c.purgeObsolete(System.currentTimeMillis()-MAX_AGE);
    }
    
    /**
     * Builds the placeholder that the user agent in getRootImpl returns for a broken reference. It
     * parses BrokenLink.svg from the classpath, deep-clones it into the standard SVG DOM and, when
     * an element with id __More_About exists, prepends a title and a description carrying the
     * error message. Any failure yields null.
     */
    private static SVGDocument getBrokenHolder(Element e,String url,String message) {
        logger.info("broken resource = "+url+" ("+message+") in "+e);
        
        Class<CacheMgr> cls=CacheMgr.class;
        InputStream blin=null;
        try
        {
        	blin=cls.getResourceAsStream("/BrokenLink.svg");
        } catch (Exception e1)
        {
        	e1.printStackTrace();
        }
        // Without the resource there is no placeholder, and null is passed back to Batik.
        if(blin==null)
            return null; // revise, maybe throws ???
        SVGDocument doc=null;
        try {
            final String parser=XMLResourceDescriptor.getXMLParserClassName();
            SAXDocumentFactory factory=new SAXSVGDocumentFactory(parser);
            factory.setValidating(false);
            // The stream supplies the content; the URI is only passed as the document's location.
            doc=(SVGDocument)factory.createDocument("java:/BrokenLink.svg",blin);

            if(doc==null)
                return doc;
        
            DOMImplementation impl =SVGDOMImplementation.getDOMImplementation();
            doc=(SVGDocument)DOMUtilities.deepCloneDocument(doc,impl);
            Element infoE=doc.getElementById("__More_About");
            if(infoE==null)
                return doc;
            Element titleE=doc.createElementNS("http://www.w3.org/2000/svg", "title");
            titleE.appendChild(doc.createTextNode("Broken image"));
            Element descE=doc.createElementNS("http://www.w3.org/2000/svg", "desc");
            descE.appendChild(doc.createTextNode(message));
            // desc goes in front of the first child, then title in front of desc, so the element
            // starts with title, desc, then its original children.
            infoE.insertBefore(descE, infoE.getFirstChild());
            infoE.insertBefore(titleE, descE);
            return doc;
        }catch(Exception ex) {
            stackTrace("getBrokenHolder", ex);
            return null;
        }
    }
}
