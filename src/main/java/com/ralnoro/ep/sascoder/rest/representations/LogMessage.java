package com.ralnoro.ep.sascoder.rest.representations;

/**
 * A message for the client: what it is about, its text and its level.
 */
public class LogMessage {

    private String m_Name;
    private String m_Text;
    private String m_Level;

    public LogMessage(String name, String text, String level) {
        m_Name = name;
        m_Text = text;
        m_Level = level;
    }

    public String getName() {
        return m_Name;
    }

    public String getText() {
        return m_Text;
    }

    public String getLevel() {
        return m_Level;
    }
}
