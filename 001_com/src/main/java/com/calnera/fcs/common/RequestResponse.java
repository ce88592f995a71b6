/*
 * Wraps an XML response element, either given or a new empty "response-data" root, and calls
 * compute on every getRoot call so subclasses can fill the root first.
 */
package com.calnera.fcs.common;

import com.calnera.jdom.Element;

import java.util.List;

public class RequestResponse implements XMLTags {

        protected Element _root;
        
        public RequestResponse() {
            _root = new Element("response-data");
        }
        
        public RequestResponse(final Element r) {
            _root = r;
        }

        public Element getRoot() {
            compute();
                return _root;
        }
        
        /**
         * Does nothing here; an override runs again on each getRoot call.
         */
        protected void compute() {
            
        }
        
        @SuppressWarnings("unchecked")
        protected List<Element> getChildren() {
            return _root.getChildren();
        }
}
