/*
 * Collects server diagnostics from XML. Branch name and startup time come from the response
 * element's attributes. The text of each commit element and the id of each
 * push_notification_template element are added to lists. The handler keeps an isInCommit flag and
 * a text buffer across SAX callbacks: a commit start tag clears the buffer, characters appends
 * only while the flag is set, and the next end tag stores the buffered text.
 */
package com.garsavex.network.api;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DeveloperOptionsGetServerInfoResponse extends XMLResponse {
 
    /**
     * Start empty, but the response handler assigns getValue results directly, so an absent
     * attribute replaces them with null.
     */
    private String startupTime = "";
    private String branchName = "";
    /**
     * Both lists fill in document order and are returned directly by their getters.
     */
    private List<String> lastCommits = new ArrayList<>();
    private List<String> pushNotificationTemplates = new ArrayList<>();

    protected DeveloperOptionsGetServerInfoResponse(APIRequest<? extends APIResponse> request, HttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    protected SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            
            private boolean isInCommit;
            private StringBuilder textBuilder = new StringBuilder();

            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
                switch(localName) {
                    case "response": 
                        branchName = attributes.getValue("branch_name");
                        startupTime = attributes.getValue("startup_time");
                        break;
                    case "commit":
                        // Clearing the buffer here keeps one commit's text from running into the
                        // next.
                        textBuilder.setLength(0);
                        isInCommit = true;
                        break;
                    case "push_notification_template":
                        // An element without an id adds null to the list.
                        pushNotificationTemplates.add(attributes.getValue("id"));
                        break;
                }
            }
            
            @Override
            public void endElement(String uri, String localName, String qName) throws SAXException {
                super.endElement(uri, localName, qName);
                
                // The first end tag after a commit start stores the text, e.g. <commit>fix
                // <b>x</b> more</commit> stores "fix x" when </b> is reached.
                if(isInCommit) {
                    isInCommit = false;
                    lastCommits.add(textBuilder.toString());
                }
            }
            
            @Override
            public void characters(char[] str, int offset, int length) throws SAXException {
                // SAX may deliver one text node in several chunks, so each chunk is appended
                // rather than assigned.
                if(isInCommit) {
                    textBuilder.append(str, offset, length);
                }
            }
        };
    }
    
    /**
     * @return The server's startup time
     */
    public String getStartupTime() {
        return startupTime;
    }
    
    /**
     * @return The server's branch name
     */
    public String getBranchName() {
        return branchName;
    }
    
    /**
     * @return A list of the server's last commit messages
     */
    public List<String> getLastCommits() {
        return lastCommits;
    }
    
    public List<String> getPushNotificationTemplates(){
    	return pushNotificationTemplates;
    }
}
