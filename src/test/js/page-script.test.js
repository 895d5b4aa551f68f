'use strict';
// Runs the page script that PageScriptTest saved from PageModifier (in PAGE_SCRIPTS) in jsdom, on
// page.html: a page with just the elements and classes that the script reads.
const { test } = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs');
const path = require('node:path');
const { JSDOM } = require('jsdom');

const page = fs.readFileSync(path.join(__dirname, 'page.html'), 'utf8');
// The script's clock: local noon on Monday 15 June 2026, the day that page.html's dates assume.
const NOW = new Date(2026, 5, 15, 12, 0);
const at = (hours, minutes, day = 15) => new Date(2026, 5, day, hours, minutes).toString();
const MIDNIGHT = at(0, 0);
const VISITED = { dateVisit: at(11, 0), dateUpdate: at(11, 45) };

function open(forceUpdate, storage, t, change) {
  const window = new JSDOM(page, { url: 'http://localhost/', runScripts: 'dangerously' }).window;
  t.after(() => window.close());
  const android = { resets: 0, resetForceUpdate() { this.resets++; } };
  window.Android = android;
  window.eval(`Date = class extends Date {
    constructor(...args) { super(...(args.length ? args : [${NOW.getTime()}])); }
    static now() { return ${NOW.getTime()}; }
  }`);
  // The script's 300 ms passes run every 5 ms, so all 21 of a run end within passes().
  const setInterval = window.setInterval;
  window.setInterval = (callback, ms) => setInterval(callback, ms / 60);
  for (const [key, value] of Object.entries(storage)) window.localStorage.setItem(key, value);
  if (change) change(window.document);
  window.eval(fs.readFileSync(path.join(process.env.PAGE_SCRIPTS, `force-${forceUpdate}.js`), 'utf8'));
  return { document: window.document, storage: window.localStorage, android };
}

const passes = () => new Promise(resolve => setTimeout(resolve, 500));
const dates = storage => [storage.getItem('dateVisit'), storage.getItem('dateUpdate')];
const display = (document, ids) => ids.map(id => document.getElementById(id).style.display);
const isNew = (document, ids, name = 'bn_thread__item--new') =>
  ids.map(id => document.getElementById(id).classList.contains(name));

test('job 3: hides the first ad, statistics and podcast elements and adds the three styles once', async t => {
  const { document } = open(false, VISITED, t);
  await passes();
  for (const name of ['bn_advertisement__left-column--one', 'bn_advertisement__left-column--two', 'bn_statistic', 'bs_podcast']) {
    assert.strictEqual(document.getElementsByClassName(name)[0].style.display, 'none', name);
  }
  assert.strictEqual(document.head.getElementsByTagName('style').length, 3);
});

test('job 3: shows the ticker on the thread list and hides it on a thread page', async t => {
  const list = open(false, VISITED, t, document => document.querySelector('.bn_thread-body').remove());
  const thread = open(false, VISITED, t);
  await passes();
  assert.strictEqual(list.document.querySelector('.bn_header__mobile-sticky').style.display, 'block');
  assert.strictEqual(thread.document.querySelector('.bn_header__mobile-sticky').style.display, 'none');
});

test('job 4: marks threads, posts and replies newer than the last visit, and only those', async t => {
  const { document } = open(false, VISITED, t);
  await passes();
  assert.deepStrictEqual(isNew(document, ['thread-new', 'thread-old']), [true, false]);
  assert.deepStrictEqual(isNew(document, ['post-new', 'post-old']), [true, false]);
  assert.deepStrictEqual(isNew(document, ['reply-new', 'reply-old'], 'bn_reply__item--new'), [true, false]);
});

test('job 4: a refresh moves the last update into the last visit, stamps now and marks anew', async t => {
  const { document, storage } = open(false, VISITED, t);
  await passes();
  document.querySelector('.bn_button__refresh').click();
  assert.deepStrictEqual(dates(storage), [at(11, 45), NOW.toString()]);
  await passes();
  assert.deepStrictEqual(isNew(document, ['thread-new']), [false]);
});

test('job 4: the page buttons mark what the next page brings', async t => {
  const { document } = open(false, VISITED, t);
  await passes();
  document.querySelector('#post-old .bn_thread-comment__date').innerHTML = ' Måndag 15 juni 2026 11:50';
  document.querySelector('.material-icons.prev').click();
  await passes();
  assert.deepStrictEqual(isNew(document, ['post-old']), [true]);
  document.querySelector('#reply-old .bn_thread__reply-comment__date').innerHTML = ' Måndag 15 juni 11:50';
  document.querySelector('.material-icons.next').click();
  await passes();
  assert.deepStrictEqual(isNew(document, ['reply-old'], 'bn_reply__item--new'), [true]);
});

test('job 4: the first view of a day resets both dates to midnight, at boot and on the welcome close', async t => {
  const yesterday = { dateVisit: at(8, 0, 14), dateUpdate: at(9, 0, 14) };
  const { document, storage } = open(false, yesterday, t);
  assert.deepStrictEqual(dates(storage), [MIDNIGHT, MIDNIGHT]);
  await passes();
  for (const [key, value] of Object.entries(yesterday)) storage.setItem(key, value);
  document.querySelector('.bn_header__welcome__close-button').click();
  assert.deepStrictEqual(dates(storage), [MIDNIGHT, MIDNIGHT]);
});

test('job 6: a forced update shifts the visit dates once and calls Android.resetForceUpdate', async t => {
  const forced = open(true, VISITED, t);
  const normal = open(false, VISITED, t);
  await passes();
  assert.deepStrictEqual(dates(forced.storage), [at(11, 45), NOW.toString()]);
  assert.strictEqual(forced.android.resets, 1);
  assert.deepStrictEqual(dates(normal.storage), [at(11, 0), at(11, 45)]);
  assert.strictEqual(normal.android.resets, 0);
});

test('job 5: Block buttons beside the authors; a click blocks that author', async t => {
  const { document, storage } = open(false, VISITED, t);
  await passes();
  assert.strictEqual(document.querySelectorAll('.bn_thread-header__user-panel > .bn_thread-comment_block').length, 1);
  assert.strictEqual(document.querySelectorAll('.bn_thread-comment__infor > div > .bn_thread-comment_block').length, 2);
  assert.strictEqual(document.querySelectorAll('.bn_thread__reply-comment__infor > div > .bn_thread-comment_block').length, 2);
  document.querySelector('#post-new .bn_thread-comment_block').click();
  assert.strictEqual(storage.getItem('blockList'), '["Kalle"]');
  assert.deepStrictEqual(display(document, ['post-new', 'reply-new', 'post-old', 'reply-old']), ['none', 'none', '', '']);
});

test('job 5: a stored block list hides the author\'s threads, posts and replies on load', async t => {
  const { document } = open(false, { ...VISITED, blockList: '["Kalle"]' }, t);
  await passes();
  assert.deepStrictEqual(display(document, ['thread-new', 'post-new', 'reply-new']), ['none', 'none', 'none']);
  assert.deepStrictEqual(display(document, ['thread-old', 'post-old', 'reply-old']), ['', '', '']);
});
