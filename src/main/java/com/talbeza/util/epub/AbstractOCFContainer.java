package com.talbeza.util.epub;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An AbstractOCFContainer is responsible for getting entries of the given container.
 */
public abstract class AbstractOCFContainer implements OCFContainer {
    /** Root files listed in META-INF/container.xml. */
    private List<RootFile> rootFiles = null;
    
    /**
     * Parses META-INF/container.xml at most once. The list is stored before parsing, so a failed
     * or partial parse leaves an empty or short list that is never retried.
     */
    private void loadRootFiles() {
        if (this.rootFiles == null) {
            final List<RootFile> array = new ArrayList<RootFile>();
            this.rootFiles = array;
            
            try {
                InputStream input = openEntry("META-INF/container.xml");
                try {
                
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness is required: without it uri and localName below would not
                // carry the container namespace, and no rootfile would match.
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                
                parser.parse(input, new DefaultHandler() {
                    @Override
                    public InputSource resolveEntity(String publicId, String systemId) {
                        // Never load external entities or DTDs referenced by the document.
                        return new InputSource(new StringReader(""));
                    }
                    
                    @Override
                    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
                        super.startElement(uri, localName, name, attributes);
                        
                        // Matching uses the namespace URI and local name, so any prefix in the
                        // document is accepted.
                        if (uri.equals("urn:oasis:names:tc:opendocument:xmlns:container")) {
                            if (localName.equals("rootfile")) {
                                String fullPath = attributes.getValue("full-path");
                                String mediaType = attributes.getValue("media-type");
                                // Only rootfiles with both attributes and the OPF media type are
                                // kept. Others are skipped without error.
                                if (fullPath == null || mediaType == null || !mediaType.equals("application/oebps-package+xml"))
                                    // full-path and/or media-type is missing, or media-type is not OPF
                                    return;
                                
                                // Reads the id in the XML namespace (xml:id), not a plain id
                                // attribute. It is null when absent, and such a root file can
                                // never be found by openPublication.
                                String rootFileId = attributes.getValue(XMLConstants.XML_NS_URI, "id");
                                array.add(new RootFile(rootFileId, fullPath));
                            }
                        }
                    }
                });
                
                } finally {
                    input.close();
                }
                
            } catch (SAXException e) {
                return; // parse error; no root file
            } catch (ParserConfigurationException e) {
                throw new Error(e); // this must not happen
            } catch (IOException e) {
                e.printStackTrace();
                return; // file open error; no root file
            }
        }
    }
    
    @Override
    public final EPUBPublication getPublication() {
        loadRootFiles();
        
        if (this.rootFiles.isEmpty()) {
            // There is no root file.
            return null;
        }
        
        // Return publication content in the first root file. 
        RootFile rootFile = this.rootFiles.get(0);
        try {
            return rootFile.getPublication();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public final EPUBPublication openPublication(final String rootFileId) {
        loadRootFiles();
        
        // Find the rootfile whose id matches the given rootFileId.
        for (RootFile rootFile : this.rootFiles) {
            // rootFileId must not be null. The first root file with an equal id wins.
            if (rootFileId.equals(rootFile.rootFileId)) {
                try {
                    return rootFile.getPublication();
                } catch (IOException e) {
                    return null;
                }
            }
        }
        return null;  // no matching rootfile
    }
    
    /**
     * A container of a root file, such as OPF, and attributes.
     */
    final class RootFile {
        /**
         * id attribute of the rootfile element in container.xml
         */
        public final String rootFileId;
        
        public final String fullPath;
        private EPUBPublication publication;
        
        public RootFile(String rootFileId, String fullPath) {
            this.rootFileId = rootFileId;
            this.fullPath = fullPath;
        }
        
        /**
         * The publication is cached only on success. An IOException from the constructor is thrown
         * again on each later call.
         */
        public final EPUBPublication getPublication() throws IOException {
            if (this.publication == null) {
                this.publication = new EPUBPublicationImpl(AbstractOCFContainer.this, this.fullPath);
            }
            return this.publication;
        }
    }
}
