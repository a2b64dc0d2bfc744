/*
 * Stand-in for the Login with Amazon SDK, which is not served here: only the members the app
 * calls.
 */
package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.api.workflow.RequestContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What an authorization asks for: scopes, grant type and the PKCE challenge with its method.
 */
public class AuthorizeRequest {
    public enum GrantType {
        AUTHORIZATION_CODE
    }

    final RequestContext requestContext;
    public final List<Scope> scopes = new ArrayList<>();
    public GrantType grantType;
    public String codeChallenge;
    public String codeChallengeMethod;

    private AuthorizeRequest(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public static class Builder {
        private final AuthorizeRequest request;

        public Builder(RequestContext requestContext) {
            request = new AuthorizeRequest(requestContext);
        }

        public Builder addScopes(Scope... scopes) {
            request.scopes.addAll(Arrays.asList(scopes));
            return this;
        }

        public Builder forGrantType(GrantType grantType) {
            request.grantType = grantType;
            return this;
        }

        public Builder withProofKeyParameters(String codeChallenge, String codeChallengeMethod) {
            request.codeChallenge = codeChallenge;
            request.codeChallengeMethod = codeChallengeMethod;
            return this;
        }

        public AuthorizeRequest build() {
            return request;
        }
    }
}
