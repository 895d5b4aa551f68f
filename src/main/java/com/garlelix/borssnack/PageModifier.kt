/*
 * Runs a JavaScript program inside the WebView page each time a load finishes. The program marks
 * threads, posts and replies newer than the last visit, hides some page elements and content by
 * blocked authors, and adds Block buttons next to author names. waitPageFinished builds the script
 * text with the current forceUpdate value spliced in as a literal, and executeScript hands it to
 * the WebView on the main thread as a javascript: URL. All lasting state lives in the page's
 * localStorage: a last-update time, a previous-visit time and a JSON block list. The script clears
 * forceUpdate through the registered bridge after using it.
 */
package com.garlelix.borssnack

import android.os.Handler
import android.os.Looper
import android.webkit.WebView

/**
 * Holds one WebView and the forceUpdate flag that it shares with MainActivity and the JavaScript
 * bridge. Constructing it registers the bridge, so it is created before the page that needs
 * window.Android is loaded: objects added with addJavascriptInterface appear only from the next
 * page load on.
 */
class PageModifier(val webView: WebView) {
    val LOGTAG = "PageModifier"
    /**
     * Read only when waitPageFinished builds the script, where it becomes the literal true or
     * false in the boot condition; while it is true, each injected script rolls the stored update
     * time into the visit time and stamps the current time. It starts true, and MainActivity
     * overwrites it on every resume from the saved preference. The script sets it back to false
     * through CallbackInterface.resetForceUpdate, so later page loads in the same session keep the
     * same visit time instead of moving it forward on every navigation.
     */
    var forceUpdate = true

    init {
        // Exposes a CallbackInterface bound to this instance to page scripts as the global Android
        // object. Only its @JavascriptInterface methods are callable, and those calls arrive on a
        // WebView background thread. The name must match the Android.resetForceUpdate call in the
        // script, or that call throws in the page and the rest of boot stops.
        webView.addJavascriptInterface(CallbackInterface(this), "Android")
    }

    /**
     * Runs the given script in the context of whatever document the WebView currently shows,
     * without navigating away. The script sees that page's DOM, globals and localStorage, so
     * repeated injections share top-level var variables, and each injection re-declares them and
     * resets them to their initial values.
     */
    private fun executeScript(script: String) {
        // WebView methods must be called on the main thread, and posting to the main Looper lets
        // this be called from any thread. When the caller is already on the main thread, as
        // onPageFinished is, the post defers the load until that callback has returned.
        Handler(Looper.getMainLooper()).post {
            // The javascript: scheme makes loadUrl evaluate the text in the current page. Because
            // the final statement, boot(), yields undefined rather than a string, the result does
            // not replace the document.
            this.webView.loadUrl("javascript:" + script)
        }
    }

    /**
     * Called from onPageFinished after every load, including reloads from MainActivity.onResume.
     * In the script, boot() first ensures the block-list key holds at least an empty JSON array,
     * then parses it into blockList. It computes today's local midnight; if the stored last-update
     * time parses earlier than that, both the update and visit times are set to midnight, so on
     * the first load of a new day everything since midnight counts as new. When forceUpdate was
     * true, setDateLastUpdate copies the old update time into the visit slot and stores the
     * current time, and then polling begins.
     */
    fun waitPageFinished() {
        // waitForPageLoaded calls loadingDone on a 300 ms interval and stops once its counter
        // passes 20, so loadingDone runs 21 times over about 6.3 seconds. Repeating the whole pass
        // lets content that the site renders after onPageFinished still get marked. The welcome,
        // refresh and page-arrow click handlers restart this polling because they change the list
        // without a new page load. Each pass can be repeated: elements are hidden by style,
        // classes are added only when missing, and Block buttons are added only where none exists.
        executeScript(("""
            var DATE_LAST_UPDATE = 'dateUpdate';
            var DATE_LAST_VISIT = 'dateVisit';
            var BLOCK_LIST = 'blockList';
            
            var firstTime = true;

            var blockList = [];
            
            function detectLoadingFinished(loopCount) {
                var elemReload = document.getElementsByClassName('mobile-loader mobile-loader--small');

                if(elemReload != null) {
                    /* Currently reloading, return false
                    return 0;
                    */
                }

                var elem1 = document.getElementsByClassName('left-column__top');
                var elem2 = document.getElementsByClassName('bn_advertisement__left-column--one');
                var elem3 = document.getElementsByClassName('bs_podcast');
                var elem4 = document.getElementsByClassName('bn_advertisement__container');
                var ret = 0;

                if(elem1 != null && elem2 != null && elem3 != null && elem4 != null || loopCount > 10) {
                    ret = 1;
                }

                return ret;
            }
            
            function setDateLastUpdate() {
                var now = new Date();
            
                window.localStorage.setItem(DATE_LAST_VISIT, window.localStorage.getItem(DATE_LAST_UPDATE));
                window.localStorage.setItem(DATE_LAST_UPDATE, now.toString());
            }
            
            function markNewThreads() {
                var threads = document.getElementsByClassName('bn_thread__item');

                /* Get the time of day of last update */
                var date = new Date(window.localStorage.getItem(DATE_LAST_VISIT));
                var lastUpdate = Date.parse('1970-01-01 ' + date.getHours() + ':' + date.getMinutes());
                
                if(threads.length > 0) {
                    /* Show the ticker at the top */
                    elems = document.getElementsByClassName('bn_header__mobile-sticky');
                    if(elems.length > 0) {
                        elems[0].style.display = 'block';
                    }
                }

                /* Android.log('markNewThreads lastUpdate: ' + lastUpdate); */
                
                for(var i = 0; i < threads.length; ++i) {
                    var time = threads[i].getElementsByClassName('bn_thread__user-time');
                    if(time[0]) {
                        var lastPost = time[0].innerHTML.replace(/<[^>]*>/g, '').replace(/\([0-9]+\)$/, '');

                        var date = Date.parse('1970-01-01 ' + lastPost);

                        if(lastUpdate <= date) {
                            if(!threads[i].classList.contains('bn_thread__item--new')) {
                                threads[i].classList.add('bn_thread__item--new');
                                /* Android.log('Mark as new: ' + time[0].innerHTML + ' date: ' + date); */
                            } else {
                                /* Android.log('Already marked as new: ' + time[0].innerHTML + ' date: ' + date); */
                            }
                        } else {
                            threads[i].classList.remove('bn_thread__item--new');
                            /* Android.log('Thread not new: ' + time[0].innerHTML + ' date: ' + date); */
                        }
                    }
                    
                    var elem = threads[i].getElementsByClassName('bn_thread__user-name');
                    if(elem[0]) {
                        var name = elem[0].children[0].innerHTML;
                        if(blockList.find(element => element === name) != undefined) {
                            /*Android.log('Blocking thread by ' + name);*/
                            threads[i].style.display = 'none';
                        }
                    }
                }
            }

            function markNewPosts() {
                var lastVisit = Date.parse(window.localStorage.getItem(DATE_LAST_VISIT));
                var now = new Date();
                
                var months = new Map([
                    ['januari', 'january'],
                    ['februari', 'february'],
                    ['mars', 'march'],
                    ['april', 'april'],
                    ['maj', 'may'],
                    ['juni', 'june'],
                    ['juli', 'july'],
                    ['augusti', 'august'],
                    ['september', 'september'],
                    ['oktober', 'october'],
                    ['november', 'november'],
                    ['december', 'december']
                ]);

                if(document.getElementsByClassName('bn_thread-body').length > 0) {
                    /* Remove the ticker at the top */
                    elems = document.getElementsByClassName('bn_header__mobile-sticky');
                    if(elems.length > 0) {
                        elems[0].style.display = 'none';
                    }
                }

                var posts = document.getElementsByClassName('bn_thread-comment__box');
                for(var i = 0; i < posts.length; ++i) {
                    /* Format: [empty] [Day] [day of month] [month] [year] [time]
                               or
                               [empty] [Day] [day of month] [month] [time]
                    */
                    var time = posts[i].getElementsByClassName('bn_thread-comment__date');
                    if(time[0]) {
                        var date;
                        var components = time[0].innerHTML.split(' ');
                        if(components.length == 6) {
                            date = Date.parse(months.get(components[3]) + ' ' + components[2] + ', ' + components[4] + ' ' + components[5]);
                        } else {
                            date = Date.parse(months.get(components[3]) + ' ' + components[2] + ', ' + now.getFullYear() + ' ' + components[4]);
                        }

                        if(lastVisit < date && !posts[i].classList.contains('bn_thread__item--new')) {
                            /* Android.log('Mark comment as new ' + time[0].innerHTML + ' date: ' + date); */
                            posts[i].classList.add('bn_thread__item--new');
                        }
                    }

                    var elem = posts[i].getElementsByClassName('bn_thread-comment__infor');
                    if(elem.length > 0) {
                        var name = elem[0].children[0].children[0].innerHTML;
                        /*Android.log('Comment by ' + name);*/
                        if(blockList.find(element => element === name) != undefined) {
                            /*Android.log('Blocking comment by ' + name);*/
                            posts[i].style.display = 'none';
                        }
                    }
                }

                var comments = document.getElementsByClassName('bn_thread__reply-comment__item');
                /* Android.log('Replies ' + comments.length); */
                for(var i = 0; i < comments.length; ++i) {
                    var time = comments[i].getElementsByClassName('bn_thread__reply-comment__date');
                    if(time[0]) {
                        var date;
                        var components = time[0].innerHTML.split(' ');
                        if(components.length == 6) {
                            date = Date.parse(months.get(components[3]) + ' ' + components[2] + ', ' + components[4] + ' ' + components[5]);
                        } else {
                            date = Date.parse(months.get(components[3]) + ' ' + components[2] + ', ' + now.getFullYear() + ' ' + components[4]);
                        }

                        if(lastVisit < date && !comments[i].classList.contains('bn_reply__item--new')) {
                            /* Android.log('Mark reply as new ' + time[0].innerHTML + ' date: ' + date); */
                            comments[i].classList.add('bn_reply__item--new');
                        }
                    }

                    var elem = comments[i].getElementsByClassName('bn_thread__reply-comment__infor');
                    if(elem.length > 0) {
                        var name = elem[0].children[0].children[0].innerHTML;
                        /*Android.log('Reply by ' + name);*/
                        if(blockList.find(element => element === name) != undefined) {
                            /*Android.log('Blocking response by ' + name);*/
                            comments[i].style.display = 'none';
                        }
                    }
                }
                
                addBlockButtons();
            }

            function addBlockButtons() {
                var userPanel = document.getElementsByClassName('bn_thread-header__user-panel');
                if(userPanel.length > 0 && userPanel[0].getElementsByClassName('bn_thread-comment_block').length == 0) {
                    /* Add block button */
                    var button = document.createElement("button");
                    button.innerHTML = "Block";
                    button.className = "bn_thread-comment_block";
                    let name = userPanel[0].children[0].innerHTML;
                    button.addEventListener('click', function() {
                        blockList.push(name);
                        window.localStorage.setItem(BLOCK_LIST, JSON.stringify(blockList));
                        /*Android.log("Blocking " + name + " (" + blockList.toString() + ")");*/
                        markNewPosts();
                    });
                    userPanel[0].appendChild(button);
                }
                

                var users = document.getElementsByClassName('bn_thread-comment__infor');
                for(var i = 0; i < users.length; ++i) {
                    if(users[i].getElementsByClassName('bn_thread-comment_block').length == 0) {
                        /* Add block button */
                        var button = document.createElement("button");
                        button.innerHTML = "Block";
                        button.className = "bn_thread-comment_block";
                        let name = users[i].children[0].children[0].innerHTML;
                        button.addEventListener('click', function() {
                            blockList.push(name);
                            window.localStorage.setItem(BLOCK_LIST, JSON.stringify(blockList));
                            /*Android.log("Blocking " + name + " (" + blockList.toString() + ")");*/
                            markNewPosts();
                        });
                        users[i].children[0].appendChild(button);
                    }
                }
                
                var users = document.getElementsByClassName('bn_thread__reply-comment__infor');
                for(var i = 0; i < users.length; ++i) {
                    if(users[i].getElementsByClassName('bn_thread-comment_block').length == 0) {
                        /* Add block button */
                        var button = document.createElement("button");
                        button.innerHTML = "Block";
                        button.className = "bn_thread-comment_block";
                        let name = users[i].children[0].children[0].innerHTML;
                        button.addEventListener('click', function() {
                            blockList.push(name);
                            window.localStorage.setItem(BLOCK_LIST, JSON.stringify(blockList));
                            /*Android.log("Blocking " + name + " (" + blockList.toString() + ")");*/
                            markNewPosts();
                        });
                        users[i].children[0].appendChild(button);
                    }
                }
                
            }

            function loadingDone() {
                /* Hide unwanted elements */
                var elems = document.getElementsByClassName('bn_advertisement__left-column--one');
                if(elems.length > 0) {
                    elems[0].style.display = 'none';
                }
                
                elems = document.getElementsByClassName('bn_advertisement__left-column--two');
                if(elems.length > 0) {
                    elems[0].style.display = 'none';
                }
                
                var elems = document.getElementsByClassName('bn_statistic'/*'bn_advertisement__container'*/);
                if(elems.length > 0) {
                    elems[0].style.display = 'none';
                }
                
                elems = document.getElementsByClassName('bs_podcast');
                if(elems.length > 0) {
                    elems[0].style.display = 'none';
                }

                if(firstTime) {
                    /* Set listener for terms agreed button */
                    elems = document.getElementsByClassName('bn_header__welcome__close-button');
                    if(elems.length > 0) {
                        var button = elems[0];
                        button.addEventListener('click', function() {
                            var midnight = new Date();
                            
                            midnight.setHours(0);
                            midnight.setMinutes(0);
                            midnight.setSeconds(0);
                            midnight.setMilliseconds(0);
                            
                            if(midnight.getTime() > Date.parse(window.localStorage.getItem(DATE_LAST_UPDATE))) {
                                /* Last update was yesterday or older */
                                window.localStorage.setItem(DATE_LAST_UPDATE, midnight.toString());
                                window.localStorage.setItem(DATE_LAST_VISIT, midnight.toString());
                            }
                            waitForPageLoaded();
                        });
                    }
                    
                    /* Set refresh event listener */
                    elems = document.getElementsByClassName('bn_button__refresh bn_box__icon material-icons no-access');
                    if(elems.length > 0) {
                        var button = elems[0];
                        button.addEventListener('click', function() {
                            setDateLastUpdate();
                            waitForPageLoaded();
                        });
                    }
                    
                    /* Set event listeners for the page buttons */
                    elems = document.getElementsByClassName('material-icons prev ');
                    if(elems.length > 0) {
                        var button = elems[0];
                        button.addEventListener('click', function() {
                            waitForPageLoaded();
                        });
                    }
                    
                    elems = document.getElementsByClassName('material-icons next ');
                    if(elems.length > 0) {
                        var button = elems[0];
                        button.addEventListener('click', function() {
                            waitForPageLoaded();
                        });
                    }
                    
                    /* Inject CSS */
                    var parent = document.getElementsByTagName('head').item(0);
                    var style = document.createElement('style');
                    style.type = 'text/css';
                    style.innerHTML = '.bn_thread__item--new{background-color: #fde7e7; border: 1px solid #f25a5a;}';
                    parent.appendChild(style);

                    var parent = document.getElementsByTagName('head').item(0);
                    var style = document.createElement('style');
                    style.type = 'text/css';
                    style.innerHTML = '.bn_reply__item--new{background-color: #fde7e7;}';
                    parent.appendChild(style);

                    var parent = document.getElementsByTagName('head').item(0);
                    var style = document.createElement('style');
                    style.type = 'text/css';
                    style.innerHTML = '.bn_thread-comment_block{background: #a31514; color: #fff; font-weight: 700; display: inline-block; font-size: 12px; margin-left: 15px; border-radius: 5px}';
                    parent.appendChild(style);
                }
                
                firstTime = false;
                
                markNewThreads();
                markNewPosts();
            }

            function waitForPageLoaded() {
                var i = 0;
                var loop = setInterval(function() {
                    loadingDone();
                    if(++i > 20) {
                        clearInterval(loop);
                    }
                }, 300);
            }
            
            function boot() {
                var midnight = new Date();
                
                midnight.setHours(0);
                midnight.setMinutes(0);
                midnight.setSeconds(0);
                midnight.setMilliseconds(0);
                
                if(window.localStorage.getItem(BLOCK_LIST) == null) {
                    /*Android.log('Creating blockList');*/
                    var empty = [];
                    window.localStorage.setItem(BLOCK_LIST, JSON.stringify(empty));
                }
                
                blockList = JSON.parse(window.localStorage.getItem(BLOCK_LIST));
                /*Android.log('Block list: ' + blockList.toString());*/
                
                if(midnight.getTime() > Date.parse(window.localStorage.getItem(DATE_LAST_UPDATE))) {
                    /* Last update was yesterday or older */
                    window.localStorage.setItem(DATE_LAST_UPDATE, midnight.toString());
                    window.localStorage.setItem(DATE_LAST_VISIT, midnight.toString());
                }
                
                if(""" + forceUpdate + """) {
                    Android.resetForceUpdate();
                    setDateLastUpdate();
                }
                
                waitForPageLoaded();
            }
            
            boot();
        """).trimIndent())
    }
}
