/*
 * Keeps one process-wide invitation service that forwards every WBInvitationAPI call unchanged to
 * a replaceable backing implementation. Callers get it through getInstance, which switches to the
 * application context and builds a NetworkInvitationAPI by default. Each getInstance call
 * overwrites the delegate of the existing singleton, so the latest call decides which backend
 * every holder of the instance uses.
 */
package com.beltenex.baby.invite.api;

import android.content.Context;

import com.beltenex.baby.utils.Settings;

public class WBInvitationService  implements WBInvitationAPI {
      private static WBInvitationService instance;

      private WBInvitationAPI api;

      private WBInvitationService(WBInvitationAPI api) {
            this.api = api;
      }

      public static WBInvitationService getInstance(Context context) {
            context = getAppContext(context);
            String inviteURL = "https://member.service.example/api/invitation";
            // With a null context the Settings lookup is skipped and the built-in endpoint is
            // used; otherwise a stored "invite_url" setting overrides it.
            if(context != null) {
                  inviteURL = Settings.singleton(context).getSetting("invite_url", inviteURL);
            }
            return getInstance(context, new NetworkInvitationAPI(context, inviteURL));
      }

      public static WBInvitationService getInstance(Context context, WBInvitationAPI api) {
            context = getAppContext(context);
            // A null api falls back to a network api at the built-in endpoint, without consulting
            // Settings.
            if(api == null) {
                  api = new NetworkInvitationAPI(context, "https://member.service.example/api/invitation");
            }

            if(instance == null) {
                  instance = new WBInvitationService(api);
            } else {
                  // The existing instance is kept and only its delegate changes, so references
                  // handed out earlier also switch; getInstance(context) therefore replaces any
                  // previously injected api with a new network one.
                  instance.api = api;
            }

            return instance;
      }

      @Override
      public void sendInvite(WBInvitation invitation, WBInvitationServiceHandler handler) {
            api.sendInvite(invitation, handler);
      }

      @Override
      public void updateInvite(WBInvitation invitation, WBInvitationServiceHandler handler) {
            api.updateInvite(invitation, handler);
      }

      @Override
      public void getInvitations( WBInvitationServiceHandler handler) {
            api.getInvitations(handler);
      }

      @Override
      public void getAcceptedInvites(WBInvitationServiceHandler handler){
            api.getAcceptedInvites(handler);
      }

      @Override
      public void getSentInvitations(WBInvitationServiceHandler handler) {
            api.getSentInvitations(handler);
      }

      @Override
      public void revokeInvite(WBInvitation invitation, WBInvitationServiceHandler handler) {
            api.revokeInvite(invitation, handler);
      }

      @Override
      public void updateInvitationRole(WBInvitation invitation, WBInvitationServiceHandler handler){
            api.updateInvitationRole(invitation,handler);
      }

      /**
       * Prefers the application context, so the network api holds it rather than the caller's
       * Activity; otherwise returns the given context, which may be null.
       */
      private static Context getAppContext(Context context) {
            if(context != null && context.getApplicationContext() != null ) {
                  return context.getApplicationContext();
            } else {
                  return context;
            }
      }
}
