/*
 * Routes a deep link to a detail screen, using the link's host to choose the screen and its first
 * path segment as the id. The URI comes from the intent data, or else from a "url" extra. For
 * welcomeoffer, blog and privilege the id fills both the forum id and the type's own id, while
 * topic gets only the forum id. For example, host "blog" with path "/123" opens BlogActivity with
 * forum and article id 123. After starting the target this activity finishes, and an unknown host
 * starts nothing and leaves it open.
 */
package com.valredex.hongkongcard.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.valredex.hongkongcard.R;
import com.valredex.hongkongcard.model.Blog;
import com.valredex.hongkongcard.model.Privilege;
import com.valredex.hongkongcard.model.Topic;
import com.valredex.hongkongcard.model.WelcomeOffer;

import java.util.List;

public class ShareDirectActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_launcher);
    String url = getIntent().getStringExtra("url");
    Uri uri = getIntent().getData();
    if (uri == null && url != null) uri = Uri.parse(url);
    // Without a URI, a host or a path segment nothing is started, and this activity stays open.
    if (uri == null || uri.getHost() == null || uri.getPathSegments().isEmpty()) return;
    List<String> params = uri.getPathSegments();
    String id = params.get(0);
    String host = uri.getHost();

    switch (host) {
      case "welcomeoffer":
        WelcomeOffer wo = new WelcomeOffer();
        wo.setForumId(id);
        wo.setCardId(id);
        Intent woIntent = new Intent(this, WelcomeOfferActivity.class);
        woIntent.putExtra("item", wo);
        startActivity(woIntent);
        finish();
        break;
      case "blog":
        Blog blog = new Blog();
        blog.setForumId(id);
        blog.setArticleId(id);
        Intent blogIntent = new Intent(this, BlogActivity.class);
        blogIntent.putExtra("item", blog);
        startActivity(blogIntent);
        finish();
        break;
      case "topic":
        Topic topic = new Topic();
        topic.setForumId(params.get(0));
        Intent topicIntent = new Intent(this, TopicActivity.class);
        topicIntent.putExtra("topic", topic);
        startActivity(topicIntent);
        finish();
        break;
      case "privilege":
        Privilege privilege = new Privilege();
        privilege.setForumId(id);
        privilege.setNewsId(id);
        Intent pIntent = new Intent(this, PrivilegeActivity.class);
        pIntent.putExtra("item", privilege);
        startActivity(pIntent);
        finish();
        break;
    }
  }
}
