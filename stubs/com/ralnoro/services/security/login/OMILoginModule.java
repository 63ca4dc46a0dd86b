// Stand-in for the maker's platform-services library (not available): names the metadata-server login module in a login configuration; nothing runs it here.
package com.ralnoro.services.security.login;

public class OMILoginModule {
}
