package com.google.android.gms.auth.api.signin;

/** Stand-in for Google Play services (stubs/): sign-in options; the stand-in needs none of them. */
public class GoogleSignInOptions
{
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder
    {
        public Builder(GoogleSignInOptions options)
        {
        }

        public Builder requestId()
        {
            return this;
        }

        public Builder requestProfile()
        {
            return this;
        }

        public Builder requestEmail()
        {
            return this;
        }

        /**
         * The requested fields are dropped here, whereas real options keep them.
         */
        public GoogleSignInOptions build()
        {
            return new GoogleSignInOptions();
        }
    }
}
