/*
 * Dialog click handler that asks the API to kick one user from a chat, then, in the completion
 * callback it passes, drops that user from the shared member list and refreshes the member
 * adapter.
 */
package com.telrero.petbar_android.adapters;

import android.content.DialogInterface;

import com.telrero.petbar_android.ApiHandler;
import com.telrero.petbar_android.chat.ChatUser;

class BlogDeleteClickListener implements DialogInterface.OnClickListener {

  BlogDeleteClickListener(ChatMemberAdapter controller, ChatUser item) {
    this.controller = controller;
    this.item = item;
  }

  final ChatMemberAdapter controller;
  final ChatUser item;

  @Override
  public void onClick(DialogInterface dialog, int which) {
    ApiHandler api = controller.presenter.getAppState();
    api.kickUser(
      controller.chatId,
      item.getUserId(),
      () -> {
        controller.presenter.getAppState().getChatMembers().remove(item);
        controller.reloadMembers();
        controller.notifyDataSetChanged();
      }
    );
  }
}
