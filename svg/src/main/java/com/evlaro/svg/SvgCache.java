/*
 * Caches parsed SVG documents and their Batik graphics trees, keyed by input stream, and reports
 * each image's size in points. get() finds or creates a CacheItem under the instance lock,
 * replaces entries whose source is newer, and starts a background thread on first use that purges
 * idle entries. A new entry then gets a SAX pre-pass, outside the lock, that detects gzip,
 * Inkscape or SVG 1.2 markers and converts the root width and height to points. The graphics tree
 * is built lazily by getRoot, held weakly and rebuilt per thread, with a retry under the SVG 1.2
 * model when the document area is exactly 1. setLogger must run before any other call, because
 * every path logs through the static logger.
 */
package com.evlaro.svg;

import com.evlaro.common.KitEngine;
import com.evlaro.common.io.CCInputStream;
import com.evlaro.svg.util.Dimension;
import com.evlaro.svg.util.SVGSize;
import com.evlaro.svg.util.Units;

import java.awt.geom.Dimension2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVG12DOMImplementation;
import org.apache.batik.anim.dom.SVGDOMImplementation;
import org.apache.batik.anim.dom.SVGOMDocument;
import org.apache.batik.bridge.BaseScriptingEnvironment;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.SVGUtilities;
import org.apache.batik.bridge.StrokingTextPainter;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.bridge.Viewport;
import org.apache.batik.bridge.svg12.SVG12BridgeContext;
import org.apache.batik.dom.util.DOMUtilities;
import org.apache.batik.dom.util.SAXDocumentFactory;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Element;
import org.w3c.dom.svg.SVGDocument;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements a pool of parsed DOM and GVT trees.
 */
class SvgCache {
    /**
     * Points per inch used by convertToPoints, so 1in becomes 72pt and 1cm becomes 72 / 2.54,
     * about 28.35pt.
     */
    private static final double INDESIGN_DPI = 72.0;
    /**
     * Singleton returned by getInstance; stop() swaps in a new instance, so code that reaches the
     * cache through getInstance then sees an empty map.
     */
    private static SvgCache self = new SvgCache();
    /**
     * Null until setLogger is called; nearly every method here logs unconditionally.
     */
    private static Logger logger;

    /**
     * Guarded by this instance's monitor in get and purgeObsolete; each key maps to at most one
     * item, and a stale item is overwritten by put.
     */
    private final Hashtable<CCInputStream, SvgCache.CacheItem> map = new Hashtable<CCInputStream, SvgCache.CacheItem>();
    /**
     * Created lazily by the first get and shut down and cleared by stop.
     */
    private ScheduledExecutorService purgeScheduler = null;
    
    private SvgCache() {
    }

    static SvgCache getInstance() {
        return self;
    }
    
    /**
     * Returns {width, height}; when get yields no item or anything throws, the caller receives the
     * 400 x 400 default.
     */
    private static double[] getSize(CCInputStream stream) {
        // Default to 400x400 points rather than 0x0.
        double[] returnValue = { 400., 400. };
        
        try {
            SvgCache.CacheItem ci = getInstance().get(stream);
            if (ci == null) {
                return returnValue;
            }
            // The graphics tree is always built here, even when the pre-pass already set
            // imageSize, so an exception from this call leaves the default in place regardless of
            // imageSize.
            Dimension2D dd = ci.getSizeWithGVT();
            // The pre-analysis sizes width and height with their units and viewBox percentages.
            if (ci.imageSize != null) {
                dd = ci.imageSize;
            }
            returnValue[0] = dd.getWidth();
            returnValue[1] = dd.getHeight();
            logger.info("getSize: => {}x{}", dd.getWidth(), dd.getHeight());
        } catch (Exception e) {
            stackTrace("getSize", e);
        }
        
        return returnValue;
    }
    
    /**
     * Logs the throwable and then each cause in its chain, one line per level, until getCause
     * returns null.
     */
    private static void stackTrace(String message, Throwable e) {
        for (;e!=null; e=e.getCause()) {
            logger.info("{}: {}", message, e);
        }
    }

    /**
     * stream must be non-null, since its filename is read before any lookup.
     */
    static double[] getImagePointSize(CCInputStream stream) {
        logger.info("getImagePointSize: {}", stream.getFilename());
        return getSize(stream);
    }
    
    static void setLogger(Logger logger) {
        SvgCache.logger = logger;
    }

    /**
     * A limit of now + 1 expires every item whose lastTouched is at or before the current
     * millisecond, which is every entry touched so far, before the purge thread is stopped.
     */
    static void stop() {
        getInstance().purgeObsolete(System.currentTimeMillis()+1);
        if (self.purgeScheduler != null) {
            self.purgeScheduler.shutdownNow();
            try {
                // Waits at most 2 seconds for a purge run already in progress; the scheduler is
                // cleared afterwards whether or not it has finished.
                self.purgeScheduler.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt(); // Preserve the interrupt status.
            }
            self.purgeScheduler = null;
        }
        // A fresh, empty cache serves the kit if it starts again.
        self = new SvgCache();
    }
    
    /**
     * Run by the purge thread every SHORT_OBSOLENCE ms; removes items idle for LONG_OBSOLENCE ms
     * or more. It acts on whatever instance getInstance returns at that moment.
     */
    static void purge() {
        getInstance().purgeObsolete(System.currentTimeMillis()-SvgCache.CacheItem.LONG_OBSOLENCE);
    }

    /**
     * Builds the replacement document that Batik shows for an unresolvable reference. It loads
     * /BrokenLink.svg from the classpath root and, when an element with id __More_About exists,
     * prepends a title and a desc holding the message. It returns null when the resource is absent
     * or parsing fails, and returns the unannotated document when that element is missing.
     */
    static SVGDocument getBrokenHolder(Element e, String url, String message) {
        logger.info("broken resource = {} ({}) in {}", url, message, e);
        InputStream s = null;
        Class<?> cls = SvgCache.class;
        try {
            s = cls.getResourceAsStream("/BrokenLink.svg");      
        } catch (Exception ex) {
            logger.warn(ex);
        }
        if (s == null) {
            return null;
        }
        try {
            String parser = XMLResourceDescriptor.getXMLParserClassName();
            SAXDocumentFactory factory = new SAXSVGDocumentFactory(parser);
            factory.setValidating(false);
            SVGDocument doc = (SVGDocument)factory.createDocument("java:/BrokenLink.svg", s);
            if (doc == null) {
                return null;
            }

            DOMImplementation impl = SVGDOMImplementation.getDOMImplementation();
            // The deep clone, created in the SVG DOM implementation, is the document that is
            // annotated and returned.
            doc = (SVGDocument)DOMUtilities.deepCloneDocument(doc, impl);

            Element infoE = doc.getElementById("__More_About");
            if (infoE == null) {
                return doc;
            }

            Element titleE = doc.createElementNS("http://www.w3.org/2000/svg", "title");
            titleE.appendChild(doc.createTextNode("Broken image"));
            
            Element descE = doc.createElementNS("http://www.w3.org/2000/svg", "desc");
            descE.appendChild(doc.createTextNode(message));
            
            // desc is inserted first and title is then placed before it, so the element ends up
            // starting with title, then desc, then its original children.
            infoE.insertBefore(descE, infoE.getFirstChild());
            infoE.insertBefore(titleE, descE);
            
            return doc;
        } catch (Exception ex) {
            logger.warn(ex);
        }
        
        return null;
    }

    /// Complex Object Support: ///////////////////////////////////////////////////////

    private synchronized int purgeObsolete(long lastChance) {
        // Returns the number of items removed. Removing entries while walking keys() does not
        // throw, because Hashtable's key enumeration is not fail-fast.
        int count = 0;
            for (Enumeration<CCInputStream> keys = map.keys(); keys.hasMoreElements(); ) {
                CCInputStream k = keys.nextElement();
                SvgCache.CacheItem ci = map.get(k);
                // isExpired is inclusive, so an item last touched exactly at lastChance is also
                // purged.
                if (ci != null && ci.isExpired(lastChance)) {
                    logger.info("SvgCache:purge({})", ci.getPath());
                    map.remove(k);
                    // The item is emptied after removal; a caller still holding it sees null path,
                    // doc and context, and getStream can then use only that thread's live stream.
                    ci.discardHeldResources();
                    ++count;
                }
            }
        return count;
    }
    
    /**
     * Purges items unused for a long time and, if any were purged, logs the
     * memory usage.
     */
    private void lackTrimming(long tick) {
        Runtime run = Runtime.getRuntime();
        int purged = purgeObsolete(tick - CacheItem.LONG_OBSOLENCE);
        if (purged > 0) {
            run.gc();
            logger.info("MemInfo: used={}M of {}M, peak={}M, (used/peak)={}%/{}%",
                (run.totalMemory() - run.freeMemory()) / 1024L / 1024L,
                run.totalMemory() / 1024L / 1024L,
                run.maxMemory() / 1024L / 1024L,
                100.0F * (run.totalMemory() - run.freeMemory()) / run.totalMemory(),
                100.0F * (run.totalMemory() - run.freeMemory()) / run.maxMemory());
        }
    }

    /**
     * Returns the item for stream, never null in this method. When the item is new, the expensive
     * analysis runs after the lock is released; another thread calling get for the same stream
     * meanwhile receives the same item, possibly before imageSize is set.
     */
    CacheItem get(CCInputStream stream) {
        long thisTick = System.currentTimeMillis();
        synchronized(this) {
            if (purgeScheduler == null) {
                purgeScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "SvgCache-purge");
                    t.setDaemon(true);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                });
                // The first run comes after SHORT_OBSOLENCE ms, and later runs follow at that
                // period. The thread is a minimum-priority daemon, so it never keeps the JVM
                // alive.
                purgeScheduler.scheduleAtFixedRate(SvgCache::purge, CacheItem.SHORT_OBSOLENCE, CacheItem.SHORT_OBSOLENCE, TimeUnit.MILLISECONDS);
            }
        }
        String filePath = stream.getFilename();
        boolean added = false;
        SvgCache.CacheItem ci;
        synchronized(this) {
            ci = map.get(stream);
            
            // ff stays null for a stream with no filename, so staleness then depends only on the
            // stream's own date; "(embedded)" is used only in log lines.
            File ff = (filePath != null) ? new File(filePath) : null;
            if (filePath == null) {
                filePath = "(embedded)";
            }
            if (ci != null) {
                // A newer file or stream date discards the cached item, and a fresh one is created
                // below and replaces it in the map.
                if (ci.isSourceStale(ff, stream)) {
                    logger.info("SvgCache:file changed({})", filePath);
                    ci = null;
                }
            }

            if (ci != null) {
                logger.info("SvgCache:get({}) => ctx={}, root={}", filePath, ci.getBridgeContext(), ci.getRootRef());
                ci.markUsed(thisTick);
                // Records this caller's stream for the current thread, so getStream reads it
                // rather than the stream the item was created with.
                ci.useStream(stream);
            } else {
                ci = CacheItem.forStream(stream, ff, thisTick);
                ci.useStream(stream);
                map.put(stream, ci);
                added = true;
            }
        }
        // Runs after the lock is released; purgeObsolete takes the lock again itself.
        lackTrimming(thisTick);

        if (added) {
            try {
                // A failure is only logged, and the item stays cached with imageSize possibly
                // unset, so getSize falls back to the graphics-tree size.
                ci.analyzeOnAdd(); // heavy, must be called outside lock
                logger.info("Added to cache: {}, SVGZ={}", ci.getPath(), ci.isGzipCompressed());
            } catch (IOException e) {
                SvgCache.stackTrace(ci.getPath()+": pre-analysis failed, SVGZ=" + ci.isGzipCompressed(), e);
            }
        }
        return ci;
    }

    /**
     * Holds one source's dates, its pre-pass results and its lazily built Batik DOM, context and
     * graphics tree.
     */
    static class CacheItem {
        /**
         * Period of the background purge.
         */
        private static final long SHORT_OBSOLENCE = KitEngine.DEFAULT_WATCH_PERIOD;
        /**
         * Idle time after which an item is purged, measured from lastTouched.
         */
        private static final long LONG_OBSOLENCE = KitEngine.DEFAULT_MAX_AGE;
        
        /**
         * Weak, so the tree can be reclaimed between uses; getRoot rebuilds it when it has been
         * cleared or when a different thread asks.
         */
        private WeakReference<GraphicsNode> gvtRoot = null;
        private Thread builtOn; 
        private BridgeContext ctx = null;
        /**
         * Set by the SAX pre-pass markers or by the area-1 retry; makes getRootImpl parse with the
         * SVG 1.2 DOM.
         */
        private boolean isInkscape = false;
        
        private String path; 
        /**
         * Size in points from the pre-pass; getSize prefers it over the graphics-tree size.
         */
        private Dimension2D imageSize = null;
        /**
         * Set only when the root width and height both parse as positive; while it stays null, the
         * handler falls back to the graphics-tree size.
         */
        private Dimension2D viewPort = null;

        private CCInputStream stream;
        /**
         * Per-thread stream set by useStream; getStream falls back to stream when the current
         * thread has none.
         */
        private final ThreadLocal<CCInputStream> liveStream = new ThreadLocal<CCInputStream>();
        /**
         * Baseline for isSourceStale: the file's date when the file was readable at creation,
         * otherwise the stream's date.
         */
        private long lastModified = 0;
        private long lastTouched;
        private boolean isCompressed = false;
        private boolean fileExists = false;
        /**
         * True when the svg element's version attribute is absent or equals "1".
         */
        private boolean badVersion = false;
        
        private SVGDocument doc = null;
        /**
         * Set to true just before the SAX parse and cleared when an svg element carries an
         * overflow attribute.
         */
        private boolean hackOverflow = false;
        
        /**
         * path is the stream's filename and is null for an embedded stream.
         */
        CacheItem(CCInputStream stream) {
            this.stream = stream;
            lastTouched = System.currentTimeMillis();
            path = this.stream.getFilename();
        }

        /**
         * fileExists is true only for a file that is readable at creation time, and that choice
         * decides which date becomes the baseline.
         */
        static CacheItem forStream(CCInputStream stream, File ff, long tick) {
            CacheItem ci = new CacheItem(stream);
            ci.fileExists = (ff != null && ff.canRead());
            ci.lastModified = ci.fileExists ? ff.lastModified() : stream.getLastModified();
            ci.lastTouched = tick;
            return ci;
        }
        
        boolean isExpired(long lastChance) {
            return this.lastTouched <= lastChance;
        }
  
        void discardHeldResources() {
            this.ctx = null;
            this.doc = null;
            if (gvtRoot != null) {
                gvtRoot.clear();
            }
            gvtRoot = null;

            this.stream = null;
            this.path = null;
        }

        /**
         * @param ff      the requested file, or null
         * @param stream  the new original stream representing the requested file, may provide date
         * @return true if the requested file was modified after the one represented by this instance
         */
        boolean isSourceStale(File ff, CCInputStream stream) {
            // Example: with a baseline of 1000, a file dated 2000 or a stream reporting 2000 makes
            // the item stale, while a missing file with a stream date of 1000 does not.
            return (ff != null && ff.exists() && ff.lastModified() > lastModified)
                    || (stream.getLastModified() > lastModified);
        }

        void markUsed(long tick) {
            this.lastTouched = tick;
        }

        /**
         * The gzip check has to run first, because getStream decides from isCompressed whether to
         * wrap the bytes in GZIPInputStream for the pre-pass.
         */
        void analyzeOnAdd() throws IOException {
            this.isCompressed = checkForGz();
            preAnalyzeForSizesAndHacks();                 
        }

        boolean isGzipCompressed() {
            return this.isCompressed;
        }

        /**
         * Splits the value on commas and whitespace and reads the third token as width and the
         * fourth as height, so "0 0 200 100" yields "200" and "100". It returns null when there
         * are fewer than four tokens, either value is negative, or either unit is not Pixel as
         * SVGSize reports it.
         */
        private static Dimension2D getDimensionFromViewBox(String viewBoxAttrValue){
            if (viewBoxAttrValue == null){
                return null;
            }
            SVGSize width = null, height = null;
            int significantCnt = 0;
            int strLen = viewBoxAttrValue.length();
            for (int i = 0; i < strLen; ++i){
                // Handle next number from the viewBox.
                char currCh = viewBoxAttrValue.charAt(i);
                if (currCh == ',' || Character.isWhitespace(currCh)){
                    continue;
                }
                ++significantCnt;
                int whIndex = strLen;
                // Stops at the first separator after i; assigning i = whIndex then lets the outer
                // ++i step past it.
                for (int j = i + 1; j < whIndex; ++j){
                    char subCurrChar = viewBoxAttrValue.charAt(j);
                    if (subCurrChar == ',' || Character.isWhitespace(subCurrChar)){
                        whIndex = j;
                    }
                }
                switch (significantCnt){
                case 3:
                    width = SVGSize.parseSvgSize(viewBoxAttrValue.substring(i, whIndex));
                    break;
                case 4:
                    height = SVGSize.parseSvgSize(viewBoxAttrValue.substring(i, whIndex));
                    break;
                }
                i = whIndex;
            }
            // Repack from SVG size to Java 2D size.
            if (width == null || width.value() < 0.0 || width.unitOfMeasure() != Units.Pixel
                    || height == null || height.value() < 0 || height.unitOfMeasure() != Units.Pixel) {
                return null;
            }
            logger.info("getDimensionFromViewBox => {}x{}", width.value(), height.value());
            return new Dimension(width.value(), height.value());
        }
        
        /**
         * Reads the first token after "font-size:", skipping leading ';' and whitespace and ending
         * at the next ';' or whitespace; "font-size: 14pt;" yields "14pt". Anything other than a
         * positive Point value, NaN included, gives the 12pt default.
         */
        private static float retrieveFontSizeFromStyle(String styleAttrValue){
            final float DEFAULT_FONT_SIZE = 12.0f;
            if (styleAttrValue == null){
                return DEFAULT_FONT_SIZE;
            }
            int fsIndex = styleAttrValue.indexOf("font-size:");
            if (fsIndex == -1){
                return DEFAULT_FONT_SIZE;
            }
            SVGSize fs = null;
            int strLen = styleAttrValue.length();
            // Starts at fsIndex + 10, the length of "font-size:".
            for (int i = fsIndex + 10; i < strLen; ++i){
                // Handle first number after "font-size:".
                char currCh = styleAttrValue.charAt(i);
                if (currCh == ';' || Character.isWhitespace(currCh)){
                    continue;
                }
                int whIndex = strLen;
                for (int j = i + 1; j < whIndex; ++j){
                    char subCurrChar = styleAttrValue.charAt(j);
                    if (subCurrChar == ';' || Character.isWhitespace(subCurrChar)){
                        whIndex = j;
                    }
                }
                fs = SVGSize.parseSvgSize(styleAttrValue.substring(i, whIndex));
                break;
            }
            if (fs == null || !(fs.value() > 0.0) || fs.unitOfMeasure() != Units.Point){
                return DEFAULT_FONT_SIZE;
            }
            return (float)fs.value();
        }

        /**
         * Examples: 2in is 144, 10mm is about 28.35, 2em at 12pt is 24, 1pc is 12, and 50% of a
         * viewBox width of 200 is 100. Pixels count as points one to one; a percentage with no
         * viewBox (passed as 0) and any unlisted unit give 0.
         */
        private static double convertToPoints(SVGSize dim, float fontSize, double viewBoxDim){
            double d;
            switch (dim.unitOfMeasure()){
            case Centimeter:
                d = dim.value() * INDESIGN_DPI / 2.54;
                break;
            case Em:
                d = dim.value() * fontSize;
                break;
            case Inch:
                d = dim.value() * INDESIGN_DPI;
                break;
            case Millimeter:
                d = dim.value() * INDESIGN_DPI / 25.4;
                break;
            case Percent:
                d = dim.value() * 0.01 * viewBoxDim;
                break;
            case Pica:
                d = dim.value() * 12;
                break;
            case Point:
            case Pixel:
                d = dim.value();
                break;
            default:
                d = 0.0;
                break;
            }
            return d;
        }
        
        WeakReference<GraphicsNode> getRootRef() {
            return gvtRoot;
        }
        
        String getPath() {
            return path;
        }

        BridgeContext getBridgeContext() {
            return ctx;
        }

        boolean isInkscapeDocument() {
            return isInkscape;
        }

        /**
         * The value is per thread and is overwritten by each get on that thread.
         */
        void useStream(CCInputStream current) {
            liveStream.set(current);
        }

        /**
         * Rewinds the chosen stream to its start, so each call reads the whole source from the
         * beginning; the returned wrapper reads directly from that shared stream.
         */
        InputStream getStream() throws IOException {
            CCInputStream src = liveStream.get();
            if (src == null) {
                src = stream;
            }

            src.seek(0, CCInputStream.SEEK_FROM_START);

            InputStream in = src;
            if (this.isCompressed) {
                in = new GZIPInputStream(in);
            } else {
                in = new BufferedInputStream(in);
            }
            
            return in;
        }

        /**
         * Compares the first two bytes, read little-endian, with GZIP_MAGIC. For 1F 8B, buff[1] is
         * -117; shifting and masking with 0xFF00 gives 0x8B00, and OR-ing 0x1F gives 0x8B1F. Every
         * exit rewinds the stream to 0.
         */
        private boolean checkForGz() throws IOException {
            byte[] buff = new byte[2];

            stream.seek(0, CCInputStream.SEEK_FROM_START);
            int read = stream.read(buff);
            if (read != 2) {
                stream.seek(0, CCInputStream.SEEK_FROM_START);
                return false;
            }
            
            int testNum = (buff[1] << 8) & 0xFF00 | buff[0];
            stream.seek(0, CCInputStream.SEEK_FROM_START);
            return testNum == GZIPInputStream.GZIP_MAGIC;
        }

        /**
         * Reuses the DOM that getRootImpl parsed when there is one; otherwise supplies a freshly
         * rewound stream.
         */
        TranscoderInput getInput() throws IOException {
            if (this.doc != null) {
                return new TranscoderInput(this.doc);
            }
            
            return new TranscoderInput(getStream());
        }

        /**
         * Synchronized per item. The cached tree is returned only while it is still reachable and
         * was built on the calling thread; otherwise a rebuild replaces doc, ctx and the weak
         * root.
         */
        synchronized GraphicsNode getRoot() throws IOException {
            GraphicsNode node = (this.gvtRoot == null) ? null : this.gvtRoot.get();
            if ((node != null) && (this.builtOn == Thread.currentThread())) {
                return node;
            } else {
                node = getRootImpl();
                this.gvtRoot = new WeakReference<GraphicsNode>(node);
                this.builtOn = Thread.currentThread();
                return node;
            }
        }

        /**
         * SAX is used to obtain image size and the inkscape feature.
         * 
         * @throws IOException
         */
        private void preAnalyzeForSizesAndHacks() throws IOException {
            ClassLoader aSvgClassLoader = this.getClass().getClassLoader();
            Thread.currentThread().setContextClassLoader(aSvgClassLoader);
            
            SAXParserFactory inputFactory;
            try {
                inputFactory = SAXParserFactory.newInstance();
            } catch (FactoryConfigurationError configError) {
                SvgCache.stackTrace("XML is BAD", configError);
                return;
            }
            
            inputFactory.setNamespaceAware(true);
            inputFactory.setValidating(false);
            
			try {
                SAXParser sp = inputFactory.newSAXParser();

                hackOverflow =  true;
                // The handler may build the tree from the same stream, so the parse reads a copy.
                sp.parse(new ByteArrayInputStream(this.getStream().readAllBytes()), new MySaxHandler());
            } catch (Exception e) {
                SvgCache.stackTrace("Parse stream", e);
                throw new IOException("SAX parsing failed.", e);
            }
            logger.info("preAnalyzeForSizesAndHacks: inkscape={}, overflow={}, Z={}, badVer={}, viewPort={}, imageSize={}",
                    isInkscape, hackOverflow, isCompressed, badVersion, viewPort, imageSize);
        }

        /**
         * Loads the document's scripts and fires the SVG load event; for SVG 1.2 contexts it also
         * sets the animation clock to the root's snapshot time.
         */
        private void applyScripts(BridgeContext context, SVGDocument doc) {
            BaseScriptingEnvironment se = new BaseScriptingEnvironment(context);
            se.loadScripts();
            se.dispatchSVGLoadEvent();
            if (context.isSVG12()) {
                float t = SVGUtilities.convertSnapshotTime(doc.getRootElement(), null);
                context.getAnimationEngine().setCurrentTime(t);
            }
        }

        /**
         * Parses the source, with the SVG 1.2 DOM when isInkscape is set, builds the tree and runs
         * scripts. It replaces the doc and ctx fields along the way, so getSizeWithGVT and
         * getInput see the results of the latest build.
         */
        private GraphicsNode getRootImpl() throws IOException {
            String parser = XMLResourceDescriptor.getXMLParserClassName();
            SAXDocumentFactory factory =
                isInkscape
                    ? new SAXDocumentFactory(SVG12DOMImplementation.getDOMImplementation(), parser)
                    : new SAXSVGDocumentFactory(parser);
            factory.setValidating(false);

            // Use a file URI for the document unless the path is a remote URL; an embedded stream
            // without a path has no URI.
            String fp = path;
            // An existing file, or any path not starting with http, https or ftp, becomes an
            // absolute file URI; a remote URL stays as it is, and a null path stays null.
            if (fp != null) {
                File f = new File(fp);
                if (f.exists()) {
                    fp = f.toURI().toString();
                } else {
                    if (!(fp.startsWith("http://") || fp.startsWith("https://") || fp.startsWith("ftp://"))) {
                        fp = f.toURI().toString();
                    }
                }
            }
            InputStream docStream = getStream();
            doc = (SVGDocument)factory.createDocument(fp, docStream);

            // create the BridgeContext
            ctx = new BridgeContext(new UserAgentAdapter() {
                @Override
                public float getPixelUnitToMillimeter() {
                    // 25.4 / 72 is about 0.3528, so 100 user units measure about 35.28mm.
                    return 0.35277775F; // millimeters per pixel at 72 DPI
                }
                
                @Override
                public SVGDocument getBrokenLinkDocument(Element e, String url, String message) {
                    try {
                        return getBrokenHolder(e, url, message);
                    } catch (Exception ea) {
                        logger.warn(ea);
                        return null;
                    }
                }
            });

            ctx.setTextPainter(StrokingTextPainter.getInstance());
            
            // build the GVT tree
            GVTBuilder builder = new GVTBuilder();
            // This local shadows the gvtRoot field; getRoot stores the returned node in the field.
            GraphicsNode gvtRoot = builder.build(ctx, doc);
        
            applyScripts(ctx, doc);

            Dimension2D dd = ctx.getDocumentSize();
            float   docWidth = (float)dd.getWidth();
            float   docHeight = (float)dd.getHeight();
            logger.info("getRoot(): size={}x{}, retn={}", docWidth, docHeight, dd);
    
            try {
                Viewport vp = ctx.getViewport(doc.getDocumentElement());
                if (vp != null) {
                    logger.info("getRoot(): top vp={}x{}", vp.getWidth(), vp.getHeight());
                    // A width or height below 1 is taken from the root viewport when the viewport
                    // is available; errors from this lookup are only logged.
                    if (docWidth < 1) {
                        docWidth = vp.getWidth();
                    }
                    if (docHeight < 1) {
                        docHeight = vp.getHeight();
                    }
                } else {
                    logger.info("getRoot(): no top vp");
                }
                
            } catch (Throwable evp) {
                SvgCache.stackTrace("getRoot: getTopViewport", evp);
            }

            // Retry with the SVG 1.2 model when the document area is exactly 1.
            if (docWidth * docHeight == 1) {
                isInkscape = true;
                docStream.close();
                logger.info("getRoot(): enforced SVG 1.2={}", true);

                // Enforced SVG 1.2 model is built here...
                SVGDocument doc2;
                try {
                    // The DOM is reused when it was already built with the 1.2 implementation;
                    // otherwise it is deep-cloned into it and given the source URL. A URI syntax
                    // error lands in the outer catch and triggers the 1.1 rollback.
                    if (doc.getImplementation() instanceof SVG12DOMImplementation) {
                        doc2 = doc;
                    } else {
                        DOMImplementation impl = SVG12DOMImplementation.getDOMImplementation();
                        doc2 = (SVGDocument)DOMUtilities.deepCloneDocument(doc, impl);
                        if (fp != null) {
                            try {
                                URI fileUri = new URI(fp);
                                ((SVGOMDocument)doc2).setURLObject(fileUri.toURL());
                            } catch (MalformedURLException e) {
                            }
                        }
                    }
                    logger.info("getRoot(): DOM updated to 1.2");
                
                    // This context and the rollback's context use a plain UserAgentAdapter,
                    // without the 72-DPI scale or the broken-link holder set above.
                    ctx = new SVG12BridgeContext(new UserAgentAdapter());
                    ctx.setTextPainter(StrokingTextPainter.getInstance());
                    gvtRoot = builder.build(ctx, doc2);
                    logger.info("getRoot(): GN ok");

                } catch (Exception e) {
                    logger.info("getRoot: SVG 1.2 GVT build failed, rolling back to 1.1", e);
                    
                    // ...and rollback to 1.1, if something was broken inside 1.2.
                    doc2 = doc;
                    isInkscape = false;
                    ctx = new BridgeContext(new UserAgentAdapter());
                    ctx.setTextPainter(StrokingTextPainter.getInstance());
                    gvtRoot = builder.build(ctx, doc2);
                }

                // Scripts run once more on whichever context and document survived; the recomputed
                // size is only logged.
                applyScripts(ctx, doc2);
                docWidth = (float)ctx.getDocumentSize().getWidth();
                docHeight = (float)ctx.getDocumentSize().getHeight();
                logger.info("getRoot(1.{}): {}x{}", isInkscape ? "2":"1", docWidth, docHeight);
            } else {
                docStream.close();
            }
            return gvtRoot;
        }
                

        /**
         * Obtain the image size: the most expensive call of all, includes the
         * GVT building.
         * 
         * @return the document size, or the size of the drawing if the document area is below 20
         * @throws IOException
         */
        Dimension2D getSizeWithGVT() throws IOException {
            // Builds the tree if needed and reads the size from the context that built it.
            // Example: a 1 x 1 document has area 1, below 20, so its size becomes the drawing's
            // geometry bounds, say 300 x 150.
            GraphicsNode gn = getRoot();

            Dimension2D imgSz = this.ctx.getDocumentSize();
            Rectangle2D bounds = null;

            if (imgSz.getWidth() * imgSz.getHeight() < 20.) {
                // Geometry bounds, because the root's own bounds are clipped to the 1x1 viewport.
                bounds = gn.getGeometryBounds();
                imgSz.setSize(bounds.getWidth(), bounds.getHeight());
            }
            logger.info("getSizeWithGVT: size={}x{}, bounds={}", imgSz.getWidth(), imgSz.getHeight(), bounds);
            return imgSz;
        }
        
        /**
         * Inner class, so each callback writes the fields of the CacheItem being analyzed.
         */
        private class MySaxHandler extends DefaultHandler {
            /**
             * Check svg elements to obtain sizes and the inkscape indicator.
             */
            public void startElement(String uri, String localName, String qName, Attributes attributes) {
                // A flowRoot, description or instructions element marks the document as Inkscape
                // or SVG 1.2 and needs no further checks.
                if (localName.equalsIgnoreCase("flowRoot")) {
                    isInkscape = true;
                    return;
                }

                if (localName.equalsIgnoreCase("description") || localName.equalsIgnoreCase("instructions")) {
                    isInkscape = true;
                    return;
                }
                // Runs for every svg element, nested ones included; a later element with valid
                // sizes overwrites viewPort and imageSize, and once viewPort is set the
                // graphics-tree fallback is skipped.
                if (localName.equalsIgnoreCase("svg")) {
                    String s = attributes.getValue("http://www.inkscape.org/namespaces/inkscape", "version");
                    if (s != null) {
                        isInkscape = true;
                    } 

                    s = attributes.getValue("overflow");
                    if (s != null) {
                        hackOverflow = false;
                    }

                    s = attributes.getValue("version");
                    if (s == null) {
                        s = "1";
                    }
                    if (s.equals("1")) {
                        badVersion = true;
                    }

                    SVGSize dimW = SVGSize.parseSvgSize(attributes.getValue("width"));
                    SVGSize dimH = SVGSize.parseSvgSize(attributes.getValue("height"));

                    // Example: width="50%" with viewBox "0 0 400 300" gives 200pt, and width="2in"
                    // gives 144pt.
                    if (SVGSize.isNonNullAndPositive(dimW) && SVGSize.isNonNullAndPositive(dimH)){
                    	Dimension2D viewBoxDim = null;
                    	if (dimW.unitOfMeasure() == Units.Percent || dimH.unitOfMeasure() == Units.Percent){
                    	    viewBoxDim = getDimensionFromViewBox(attributes.getValue("viewBox"));
                    	}
                    	
                    	float fontSize = 12.0f;
                    	if (dimW.unitOfMeasure() == Units.Em || dimH.unitOfMeasure() == Units.Em){
                    		fontSize = retrieveFontSizeFromStyle(attributes.getValue("style"));
                    	}
                    	
                        double widthPt = convertToPoints(dimW, fontSize, (viewBoxDim != null) ? viewBoxDim.getWidth() : 0.);
                        double heightPt = convertToPoints(dimH, fontSize, (viewBoxDim != null) ? viewBoxDim.getHeight() : 0.);

                        viewPort = new Dimension(widthPt, heightPt);
                        imageSize = viewPort;
                    }

                    // Builds the whole graphics tree while SAX parsing is still in progress. A 1 x
                    // 1 result, or an IOException, becomes 400 x 400; other exceptions abort the
                    // parse.
                    if (viewPort == null) {
                        Dimension2D gvtSize;
                        try {
                            gvtSize = getSizeWithGVT();
                            if (gvtSize != null && gvtSize.getWidth() == 1 && gvtSize.getHeight() == 1) {
                                imageSize = new Dimension(400, 400);
                            } else {
                                imageSize = gvtSize;
                            }
                        } catch (IOException ex) {
                            SvgCache.stackTrace("?", ex);
                            imageSize = new Dimension(400,400);
                        }
                    }
                }
            }
            
            /**
             * Any namespace URI containing "inkscape", such as one declared only through xmlns,
             * sets the flag before any element is seen.
             */
            public void startPrefixMapping(String prefix, String uri) {
                if (uri.contains("inkscape")) {
                    isInkscape = true;
                }
            }

            // SVG DTDs and modules are read from local resources; other external entities are not fetched.
            public InputSource resolveEntity(String publicId, String systemId){
                // The bare SVG namespace URI is treated as the SVG 1.0 DTD. An allowed id is
                // loaded from the classpath root by its last path segment, so ".../svg11.dtd"
                // reads "/svg11.dtd", and any other id resolves to empty input.
                if (systemId.equals("http://www.w3.org/2000/svg")) {
                    systemId = "http://www.w3.org/TR/2001/REC-SVG-20010904/DTD/svg10.dtd";
                }
                if (!(systemId.startsWith("http://www.w3.org/Graphics/SVG/")
                        || systemId.startsWith("http://www.w3.org/TR/2001/REC-SVG-20010904/DTD")
                        || systemId.endsWith(".ent")
                        || systemId.endsWith(".mod"))) {
                    return new InputSource(new StringReader(""));
                }
                String fn = systemId.substring(systemId.lastIndexOf('/')+1);
                InputStream in = this.getClass().getResourceAsStream("/"+fn);
                return new InputSource(in);
            }
        } // of MySaxHandler
    }
}
