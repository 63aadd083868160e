/*
 * Holds the four values needed to open a JDBC connection as a serializable value object: they are
 * set once by the constructor and only read back through the getters.
 */
package com.zalberio.dp.util;

import java.io.Serializable;

/**
 * The parameters of a JDBC connection: driver class, URL, user and password.
 */
public class ConnectionParams implements Serializable
{
    private String driver;
    private String url;
    private String user;
    private String password;

    /**
     * Each value is stored as given; none is checked for null or emptiness.
     */
    public ConnectionParams(String driver, String url, String user, String password)
    {
        this.driver = driver;
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getDriver()
    {
        return driver;
    }

    public String getURL()
    {
        return url;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }
}
