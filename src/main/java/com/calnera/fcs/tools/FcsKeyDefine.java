package com.calnera.fcs.tools;

import com.calnera.fcs.copy.FcsXMLUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The FcsKeyDefine object manages the keys and set added to the fcs. There is a set of fcsKeys's alias
 * stored in the keydefine file. 
 * This class only keeps one entry per sever in order to check if the alias was already added.
 * Keys definition written in the keydefine file is dedicated to MCS internal management. The
 * need to add a local alias named "myprivatekey" is specific usage of em_fcscli when initializing a new set
 * which has no keydefine to work with MCS admin.
 *
 */
public class FcsKeyDefine {

	/**
	 * aliasmap and aesaliasmap are both keyed by url and are updated together on every add, remove
	 * and load.
	 */
	private Map<String, String> aliasmap = new HashMap<String, String>();
	private Map<String, String> aesaliasmap = new HashMap<String, String>();
	private Map<String, String> extra = new HashMap<String, String>();
	private List<HashMap<String,String>> configs = new ArrayList<HashMap<String,String>>();
	
	public FcsKeyDefine() {
		
	}
	
	// Loads a mapping from its backing file
	public FcsKeyDefine(String fileName) throws ParserConfigurationException, SAXException, IOException {
		this();
		File f = new File(fileName);
		// A missing file yields an empty mapping instead of an error.
		if (!f.exists()) {
			return;
		}

		// External entities and XInclude are disabled before parsing the file.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		Document doc = factory.newDocumentBuilder().parse(fileName);
		List<?> children = FcsXMLUtils.getChildren(doc.getDocumentElement());
		for (int i = 0; i < children.size(); i++) {
    		Element elt = (Element) children.get(i);
    		if ("set".equals(elt.getNodeName())) {
    			String url = FcsXMLUtils.getChild(elt, "url").getTextContent();
    			String alias = FcsXMLUtils.getChild(elt, "alias").getTextContent();
    			// If a url appears in several set elements, the last one wins.
    			aliasmap.put(url, alias);
                Element aesaliasElt = FcsXMLUtils.getChild(elt, "aesalias");
                // A missing aesalias is stored as the empty string, which save then omits.
                String aesalias = (aesaliasElt != null) ? aesaliasElt.getTextContent() : "";
    			aesaliasmap.put(url, aesalias);
    		}
    		else if ("config".equals(elt.getNodeName()))
    		{
    			HashMap<String, String> param = new HashMap<String, String>();
    			configs.add(param);
    			// Each config element becomes its own map; a repeated child name inside one config
    			// keeps the last value.
    			for (Element e : (List<Element>) (List<?>) FcsXMLUtils.getChildren(elt))
    			{
    				param.put(e.getNodeName(), e.getTextContent());    				
    			}
    		} else {
    			// Any other top-level element is kept by name with its text content; repeated
    			// names keep the last value.
    			extra.put(elt.getNodeName(), elt.getTextContent());
    		}
    	}
	}
	
	// Add the FCS private key with an empty AES alias
    protected void createMyPrivateKey(String keystore) throws Exception {
    	// The private key is added with specific tag myprivatekey to be identify and handle in a specific way.
    	addEntry("myprivatekey", keystore, "");
    }	
    
    // Add a mapping; returns true if the stored values changed
    public boolean addEntry(String url, String alias, String aesalias) throws Exception {
    	String prevAlias = aliasmap.put(url, alias);
    	String prevaesalias = aesaliasmap.put(url, aesalias);
    	// A url that was not present yet also counts as modified, since its previous value is
    	// null.
    	boolean modified = !Objects.equals(prevAlias, alias) || !Objects.equals(prevaesalias, aesalias);
		return modified;
    }
 
    
    // save the mappings to the file system
    public void save(String fileName) throws Exception {
    	Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    	Element keydefine = doc.createElement("keydefine");
		doc.appendChild(keydefine);
		// HashMap order is used, so the order of set elements in the file is not preserved.
		for (String url : aliasmap.keySet()) {
			Element set = doc.createElement("set") ;           
			FcsXMLUtils.setElementValue(set, "url", url);
			FcsXMLUtils.setElementValue(set, "alias", aliasmap.get(url));
			String aesalias = aesaliasmap.get(url);
			if ((aesalias != null) && (aesalias.length() > 0)) {
				FcsXMLUtils.setElementValue(set, "aesalias", aesalias);
			}
			keydefine.appendChild(set);
		}
		if (extra != null) {
			for (Map.Entry<String, String> entry : extra.entrySet()) {
				FcsXMLUtils.setElementValue(keydefine, entry.getKey(), entry.getValue());
			}
		}
		for (HashMap<String,String> config : configs)
		{
			Element conf = doc.createElement("config");
			for (Map.Entry<String,String> param :  config.entrySet())
			{
				FcsXMLUtils.setElementValue(conf, param.getKey(), param.getValue());
			}
			keydefine.appendChild(conf);
		}
		Path newKeyDefine = Paths.get(fileName + ".new");
		Path oldKeyDefine = Paths.get(fileName + ".old");
		// getBytes uses the platform default charset.
		Files.write(newKeyDefine, (FcsXMLUtils.toString(keydefine, false)).getBytes());
		if (new File(fileName).exists()) {
			// The current file is kept as .old, and the new content replaces it in a single move,
			// never by rewriting it in place.
			Files.copy(Paths.get(fileName), oldKeyDefine, StandardCopyOption.REPLACE_EXISTING);
		}
		
		// Move the keydefine from new to normal path
		Files.move(newKeyDefine, Paths.get(fileName), StandardCopyOption.REPLACE_EXISTING);
    }
    
    // Removes a mapping
    public void removeEntry(String url) throws Exception {
    	// extra and config entries are left untouched.
    	aliasmap.remove(url);
    	aesaliasmap.remove(url);

    }

    // to check if a url is registered in the keydefine.
    public boolean isRegistered(String url) throws Exception {
    	// Registration depends on aliasmap only.
    	return aliasmap.containsKey(url);
    }
    
    protected void addExtra(Properties prop) throws Exception {
    	for (Map.Entry<Object, Object> entry : prop.entrySet()) {
    		// Properties overwrite extra entries that have the same name.
    		extra.put(entry.getKey().toString(), entry.getValue().toString());
    	}
    }
    protected void addconfig(Properties prop) throws Exception {
    	HashMap<String, String> param = new HashMap<String, String>();
    	for (Map.Entry<Object, Object> entry : prop.entrySet()) {
    		param.put(entry.getKey().toString(), entry.getValue().toString());
    	}
    	// Each call appends a new config block, even when one with the same content already
    	// exists.
    	configs.add(param);
    }

}
